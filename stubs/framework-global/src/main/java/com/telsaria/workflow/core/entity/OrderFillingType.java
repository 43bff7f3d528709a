/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

/** Whether the users of a process role act one after another or all at once. */
public enum OrderFillingType implements EnumClass<String> {
    PARALLEL("P"),
    SEQUENTIAL("S");

    private final String id;

    OrderFillingType(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    public static OrderFillingType fromId(String id) {
        for (OrderFillingType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
