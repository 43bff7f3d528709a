/*
 * Enum of icons whose icon name is the constant's name and whose source string is given per
 * constant.
 */
package com.telsaria.thesis.gui.icons;

import com.telsaria.cuba.gui.icons.Icons;

/**
 * Thesis icons
 */
public enum ThesisIcon implements Icons.Icon {

    CREATE_ACTION("");

    @Override
    public String iconName() {
        return name();
    }

    @Override
    public String source() {
        return source;
    }

    protected String source;

    ThesisIcon(String source) {
        this.source = source;
    }
}
