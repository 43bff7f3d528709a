/*
 * Adjusts the inherited group editor after its own init. The name field is captioned with the
 * "code" message, and the AD group name field is shown only when synchronization settings allow
 * it. postInit keeps the base behaviour unless the parent picker has a lookup action. In that
 * case, persisted groups show the parent field and predefined groups open read-only.
 */
package com.telsaria.thesis.web.ui.group;

import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.app.security.group.edit.GroupEditor;
import com.telsaria.cuba.gui.components.FieldGroup;
import com.telsaria.cuba.security.entity.Group;
import com.telsaria.thesis.core.config.ActiveDirectorySynchronizationConfig;

import java.util.Map;

import javax.inject.Inject;

/**
 * Changes group editor design
 */
public class ThesisGroupEditor extends GroupEditor {

    @Inject
    protected FieldGroup fieldGroup;

    @Inject
    protected ActiveDirectorySynchronizationConfig synchronizationConfig;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        initNameField();
        initAdGroupNameField();
    }

    protected void initNameField() {
        FieldGroup.FieldConfig codeFieldConfig = fieldGroup.getField("name");
        if (codeFieldConfig != null) {
            codeFieldConfig.setCaption(getMessage("code"));
        }
    }

    protected void initAdGroupNameField() {
        FieldGroup.FieldConfig adGroupNameFieldConfig = fieldGroup.getField("adGroupName");
        if (adGroupNameFieldConfig != null) {
            // The field is visible only when synchronization is enabled and roles and groups
            // synchronization is also on. Either flag being false hides it.
            adGroupNameFieldConfig.setVisible(synchronizationConfig.getEnabled() && synchronizationConfig.getSynchronizeRolesAndGroups());
        }
    }

    @Override
    protected void postInit() {
        // With no "picker_lookup" action on the parent field, the base postInit runs unchanged.
        // Otherwise it is replaced entirely by the two checks below.
        if (parentField.getAction("picker_lookup") == null) {
            super.postInit();

        } else {
            Group group = getItem();

            // New groups keep the parent field in whatever visibility state it already has. Only
            // already-saved groups force it visible.
            if (!PersistenceHelper.isNew(group)) {
                parentField.setVisible(true);
            }

            // Predefined groups make the whole editor read-only, whether they are new or already
            // saved.
            if (group.isPredefined()) {
                setReadOnly(true);
            }
        }
    }
}
