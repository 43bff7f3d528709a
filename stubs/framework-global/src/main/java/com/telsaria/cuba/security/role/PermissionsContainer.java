/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.role;

import java.util.Map;

/** The permissions of one kind: target to value (0 denied, 1 allowed). */
public interface PermissionsContainer {

    /** The explicit permissions; a put changes what the session may do. */
    Map<String, Integer> getExplicitPermissions();
}
