/*
 * Two filter modes, SIMPLE_MODE and DETAIL_MODE, with integer ids 10 and 20. fromId returns null
 * for an unknown id, and a null id throws NullPointerException at id.equals.
 */
package com.telsaria.thesis.web.gui.components.filter;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum FilterMode implements EnumClass {

    SIMPLE_MODE(10),
    DETAIL_MODE(20);

    private Integer id;

    FilterMode(Integer id) {
        this.id = id;
    }

    public FilterMode fromId(Integer id) {
        for (FilterMode v : values()) {
            if (id.equals(v.getId()))
                return v;
        }
        return null;
    }

    @Override
    public Object getId() {
        return id;
    }
}
