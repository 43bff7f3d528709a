/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.security.role.edit;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.Permission;
import com.telsaria.cuba.security.entity.PermissionType;
import com.telsaria.cuba.security.entity.Role;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/**
 * The editor of a role: its name grid with the security scope and default-role fields (from its descriptor), and
 * its permissions (permissionsDs): a target of a type (a screen id; an entity operation "entity:create|read|update|
 * delete"; a specific permission) denied or allowed by the denyPermission/allowPermission buttons.
 */
public class RoleEditor extends AbstractEditor<Role> {

    @Inject
    protected LookupField securityScopeLookup;

    @Inject
    protected CheckBox defaultRole;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        LookupField type = (LookupField) getComponent("permissionType");
        if (type == null) {
            return;
        }
        Map<String, Object> types = new LinkedHashMap<>();
        types.put("Screen", PermissionType.SCREEN);
        types.put("Entity operation", PermissionType.ENTITY_OP);
        types.put("Specific", PermissionType.SPECIFIC);
        type.setOptionsMap(types);
        type.setValue(PermissionType.SCREEN);
        ((Button) getComponentNN("denyPermission")).setAction(new PermissionAction("denyPermission", 0));
        ((Button) getComponentNN("allowPermission")).setAction(new PermissionAction("allowPermission", 1));
        // the table shows a permission's value as the word of its button
        Table permissionsTable = (Table) getComponent("permissionsTable");
        if (permissionsTable != null && permissionsTable.getColumn("value") != null) {
            permissionsTable.getColumn("value").setFormatter(value ->
                    getMessage(Integer.valueOf(0).equals(value) ? "denyPermission" : "allowPermission"));
        }
    }

    /** Sets the value of the typed target's permission in the role, adding the permission where it has none. */
    protected class PermissionAction extends AbstractAction {
        protected final int value;

        protected PermissionAction(String id, int value) {
            super(id);
            this.value = value;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void actionPerform(Component component) {
            PermissionType type = (PermissionType) ((LookupField) getComponentNN("permissionType")).getValue();
            String target = (String) ((TextField) getComponentNN("permissionTarget")).getValue();
            if (type == null || target == null || target.trim().isEmpty()) {
                return;
            }
            CollectionDatasource<Permission, UUID> permissionsDs =
                    (CollectionDatasource<Permission, UUID>) getDsContext().get("permissionsDs");
            for (Permission p : permissionsDs.getItems()) {
                if (type == p.getType() && target.trim().equals(p.getTarget())) {
                    p.setValue(value);
                    // the table shows the new value at once
                    permissionsDs.modifyItem(p);
                    return;
                }
            }
            Permission permission = AppBeans.<Metadata>get(Metadata.NAME).create(Permission.class);
            permission.setRole(getItem());
            permission.setType(type);
            permission.setTarget(target.trim());
            permission.setValue(value);
            permissionsDs.addItem(permission);
        }
    }
}
