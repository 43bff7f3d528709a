/*
 * Edit screen for a typical resolution. setItem stamps creator fields on a new record and sets
 * every editable grid field editable or read-only through isGlobalEditable. It hides the global
 * checkbox and its label for users outside the Administrators role, then focuses the name field.
 */
package com.telsaria.thesis.web.ui.typicalresolution.edit;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.TypicalResolution;

import javax.inject.Inject;

public class TypicalResolutionEditor extends AbstractEditor {

    @Inject
    private UserSession userSession;

    @Inject
    private TextField name;

    @Inject
    private GridLayout grid;

    @Inject
    private CheckBox global;

    @Inject
    private Label globalLabel;

    @Inject
    protected Security security;

    @Inject
    protected Datasource<TypicalResolution> typicalResolutionDs;

    @Inject
    protected UserSessionTools userSessionTools;


    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        TypicalResolution resolution = (TypicalResolution) getItem();
        // A new record gets the session user as creator and the current-or-substituted user as
        // substituted creator. The two differ when the user works under substitution.
        if (PersistenceHelper.isNew(resolution)) {
            ((TypicalResolution) getItem()).setCreator(userSession.getUser());
            ((TypicalResolution) getItem()).setSubstitutedCreator(userSession.getCurrentOrSubstitutedUser());
        }
        // For a new record this is always true, because isGlobalEditable accepts new entities
        // first.
        setFieldsEditable(isGlobalEditable(resolution));
        if (!isGlobalFieldVisible()) {
            global.setVisible(false);
            globalLabel.setVisible(false);
        }
        name.requestFocus();
    }

    /**
     * Only grid children implementing Component.Editable change. Others, such as labels, are left
     * as they are.
     */
    protected void setFieldsEditable(boolean editable) {
        for (Component component : grid.getComponents()) {
            if (component instanceof Component.Editable) {
                ((Component.Editable) component).setEditable(editable);
            }
        }
    }

    /**
     * True for a new record, for a user in the ReferenceEditor role, or for a user with UPDATE
     * permission who is also the record's substituted creator. An existing record of someone else,
     * edited by a user with UPDATE permission but no role, stays read-only.
     */
    public boolean isGlobalEditable(TypicalResolution resolution) {
        return PersistenceHelper.isNew(resolution)
                || (userSessionTools.isCurrentUserInRole("ReferenceEditor")) ||
                (security.isEntityOpPermitted(typicalResolutionDs.getMetaClass(), EntityOp.UPDATE) &&
                        userSession.getCurrentOrSubstitutedUser().equals(resolution.getSubstitutedCreator()));
    }

    /**
     * Only the Administrators role sees the global flag and its label.
     */
    protected boolean isGlobalFieldVisible() {
        return userSessionTools.isCurrentUserInRole("Administrators");
    }

}
