/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

/** Kinds of permissions. */
public enum PermissionType implements EnumClass<Integer> {
    SCREEN(10),
    ENTITY_OP(20),
    ENTITY_ATTR(30),
    SPECIFIC(40),
    UI(50);

    private final Integer id;

    PermissionType(Integer id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }
}
