/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.role;

import com.telsaria.cuba.security.entity.PermissionType;

/** Helpers over role definitions. */
public final class PermissionsUtils {

    private PermissionsUtils() {
    }

    public static PermissionsContainer getPermissionsByType(RoleDefinition role, PermissionType type) {
        return role.getPermissions(type);
    }
}
