/*
 * Lists the three change kinds INSERT, UPDATE and DELETE, each with a string id equal to its name.
 * fromId maps an id back to its constant and returns null for an unknown or null id.
 */
package com.telsaria.thesis.core.entity.appintegration;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum ChangeType implements EnumClass<String> {
    INSERT("INSERT"),
    UPDATE("UPDATE"),
    DELETE("DELETE")
    ;

    protected String id;

    ChangeType(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    public static ChangeType fromId(String id) {
        // The comparison starts from the constant's id, so a null argument is simply false.
        if (INSERT.getId().equals(id)) {
            return INSERT;
        }
        if (UPDATE.getId().equals(id)) {
            return UPDATE;
        }
        if (DELETE.getId().equals(id)) {
            return DELETE;
        }
        return null;
    }
}
