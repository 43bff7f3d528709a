/*
 * Edit screen for a user group that, once the item is set, makes the name and global fields
 * editable only when isGlobalEditable allows it, then registers voice commands for both fields.
 */
package com.telsaria.thesis.web.ui.usergroup;

import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.entity.TsUserGroup;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;

import javax.inject.Inject;

public class UserGroupEditor extends AbstractEditor<TsUserGroup> {

    @Inject
    protected CheckBox global;

    @Inject
    protected TextField name;

    @Inject
    protected UserSession userSession;

    @Inject
    protected Security security;

    @Inject
    private Datasource<TsUserGroup> userGroupDs;

    /**
     * The global flag also needs the specific permission thesis.userGroup.edit.global, on top of
     * general editability.
     */
    @Override
    protected void postInit() {
        super.postInit();
        // Runs after super.postInit so getItem returns the edited group; one flag gates both
        // fields, so global is never editable while name is locked.
        boolean editable = isGlobalEditable(getItem());
        name.setEditable(editable);
        global.setEditable(editable && userSession.isSpecificPermitted("thesis.userGroup.edit.global"));
        initVoiceControl();
    }

    protected void initVoiceControl() {
        // Command text comes from the screen's messages under the keys name and global.
        VoiceCompanionsRepository.voiceCompanion(name).setComponentCommand(getMessage("name"));
        VoiceCompanionsRepository.voiceCompanion(global).setComponentCommand(getMessage("global"));
    }

    /**
     * Unlike the resolution editor, either UPDATE permission or ownership alone is enough.
     */
    public boolean isGlobalEditable(TsUserGroup userGroup) {
        // With UPDATE permission the creator check is skipped; otherwise equals is called on the
        // current user, so a null creator yields false.
        return security.isEntityOpPermitted(userGroupDs.getMetaClass(), EntityOp.UPDATE) ||
                (userSession.getCurrentOrSubstitutedUser().equals(userGroup.getSubstitutedCreator()));
    }
}
