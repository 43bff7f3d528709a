/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.role;

import com.telsaria.cuba.security.entity.PermissionType;

/** The permissions a session's roles give, by kind. */
public interface RoleDefinition {

    PermissionsContainer getPermissions(PermissionType type);
}
