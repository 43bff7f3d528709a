/* Stand-in for the framework (cuba global tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.dynamicattributes;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

/** The data type of a dynamic attribute, stored by its name. */
public enum PropertyType implements EnumClass<String> {
    STRING,
    INTEGER,
    DOUBLE,
    DECIMAL,
    BOOLEAN,
    DATE,
    DATE_WITHOUT_TIME,
    ENTITY,
    ENUMERATION;

    @Override
    public String getId() {
        return name();
    }

    public static PropertyType fromId(String id) {
        if (id == null) {
            return null;
        }
        for (PropertyType type : values()) {
            if (type.getId().equals(id)) {
                return type;
            }
        }
        return null;
    }
}
