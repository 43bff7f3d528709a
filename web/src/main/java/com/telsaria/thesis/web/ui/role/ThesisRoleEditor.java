/*
 * Extends the role editor in two ways. The Active Directory group name fields are shown only when
 * synchronization of roles and groups is enabled. The security scope row is removed, and the
 * default-role label and field are moved within roleNameGrid. init runs both adjustments after
 * super.init.
 */
package com.telsaria.thesis.web.ui.role;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.app.security.role.edit.RoleEditor;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.thesis.core.config.ActiveDirectorySynchronizationConfig;

import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class ThesisRoleEditor extends RoleEditor {

    @Inject
    protected Label adGroupNameLabel;
    @Inject
    protected TextField adGroupName;

    @Inject
    protected ActiveDirectorySynchronizationConfig synchronizationConfig;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        setADFieldsVisibility();
        hideSecurityScope();
    }

    protected void setADFieldsVisibility() {
        // Both config flags must be true; if either is false, the label and the field are both
        // hidden.
        boolean adGroupNameVisible = synchronizationConfig.getEnabled()
                && synchronizationConfig.getSynchronizeRolesAndGroups();

        adGroupNameLabel.setVisible(adGroupNameVisible);
        adGroupName.setVisible(adGroupNameVisible);
    }

    protected void hideSecurityScope() {

        MetaClass roleMetaClass = AppBeans.get(Metadata.class).getClass(Role.class);
        String securityScopeCaption = messages.getTools().getPropertyCaption(roleMetaClass, "securityScope");
        String defaultRoleCaption = messages.getTools().getPropertyCaption(roleMetaClass, "defaultRole");


        GridLayout roleNameGrid = (GridLayout) getComponentNN("roleNameGrid");
        Label securityScopeLabel = null;
        Label defaultRoleLabel = null;

        // Labels are found by matching their text to the Role property captions. A label whose
        // text differs from its caption stays unmatched, and its variable remains null.
        for (Component component : roleNameGrid.getComponents()) {
            if (component instanceof Label) {
                String labelValue = (String) ((Label) component).getValue();
                if (StringUtils.isNotEmpty(labelValue) && labelValue.equals(securityScopeCaption)) {
                    securityScopeLabel = (Label) component;
                }
                if (StringUtils.isNotEmpty(labelValue) && labelValue.equals(defaultRoleCaption)) {
                    defaultRoleLabel = (Label) component;
                }
            }
        }

        // Both label-and-field pairs are removed first. The default-role label and field are then
        // re-added at grid positions (2, 0) and (3, 0).
        roleNameGrid.remove(securityScopeLabel, securityScopeLookup);
        roleNameGrid.remove(defaultRoleLabel, defaultRole);

        roleNameGrid.add(defaultRoleLabel, 2, 0);
        roleNameGrid.add(defaultRole, 3, 0);
    }

}
