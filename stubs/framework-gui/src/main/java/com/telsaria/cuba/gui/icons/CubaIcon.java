/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.icons;

import com.telsaria.cuba.gui.components.Icons;

/** The framework's icon set (font icons of the theme). */
public enum CubaIcon implements Icons.Icon {
    DIALOG_CANCEL("font-icon:BAN"),
    REMOVE_ACTION("font-icon:TIMES");

    private final String source;

    CubaIcon(String source) {
        this.source = source;
    }

    @Override
    public String source() {
        return source;
    }

    @Override
    public String iconName() {
        return name();
    }
}
