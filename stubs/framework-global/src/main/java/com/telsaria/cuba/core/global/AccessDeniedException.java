/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.cuba.security.entity.PermissionType;

/** The user lacks a permission; the target names what was denied. */
public class AccessDeniedException extends RuntimeException {

    private final PermissionType type;
    private final String target;

    public AccessDeniedException(String message) {
        super(message);
        this.type = null;
        this.target = null;
    }

    public AccessDeniedException(PermissionType type, String target) {
        super(type + " " + target);
        this.type = type;
        this.target = target;
    }

    public AccessDeniedException(PermissionType type, Object entityOp, String target) {
        super(type + " " + entityOp + " " + target);
        this.type = type;
        this.target = target;
    }

    public PermissionType getType() {
        return type;
    }

    public String getTarget() {
        return target;
    }
}
