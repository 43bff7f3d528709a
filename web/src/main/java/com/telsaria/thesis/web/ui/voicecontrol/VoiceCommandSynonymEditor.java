/*
 * Editor for voice command synonyms. A new synonym is owned by the session user.
 * Non-administrators do not see the global and user fields and get a disabled form for other
 * users' synonyms. The synonym field accepts hotkey input, and a successful commit publishes
 * SynonymChangedEvent.
 */
package com.telsaria.thesis.web.ui.voicecontrol;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.entity.VoiceCommandSynonym;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;
import com.telsaria.thesis.web.voice.VoiceControlManager;

import java.util.Arrays;

import javax.inject.Inject;

public class VoiceCommandSynonymEditor<T extends VoiceCommandSynonym> extends AbstractEditor<T> {
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected TextField<String> synonym;

    @Override
    public void setItem(Entity item) {
        // Access is set after super.setItem, so getItem returns the item being edited.
        super.setItem(item);
        initComponentsAccess();
        VoiceCompanionsRepository.voiceCompanion(synonym).setHotkeyInputEnabled(true);
    }

    protected void initComponentsAccess() {
        if (!userSessionTools.isCurrentUserAdministrator()) {
            // getComponentNN needs both components and their "Label" counterparts to exist in the
            // descriptor.
            for (String componentId : Arrays.asList("global", "user")) {
                getComponentNN(componentId).setVisible(false);
                getComponentNN(componentId + "Label").setVisible(false);
            }
            // The whole editor is disabled when the session user does not equal the synonym's
            // owner.
            if (!userSessionSource.getUserSession().getUser().equals(getItem().getUser())) {
                setEnabled(false);
            }
        }
    }

    @Override
    protected void initNewItem(T item) {
        super.initNewItem(item);
        // The cast requires the session user to be a TsUser.
        item.setUser((TsUser) userSessionSource.getUserSession().getUser());
    }

    @Override
    protected boolean postCommit(boolean committed, boolean close) {
        boolean result = super.postCommit(committed, close);
        if (result) {
            VoiceControlManager.getInstance().publish(VoiceControlManager.SynonymChangedEvent.class, new VoiceControlManager.SynonymChangedEvent());
        }
        return result;
    }
}
