package com.telsaria.thesis.core.app.stamp;

import java.awt.Font;

/**
 * Font styles a stamp configuration names, with their {@link Font} style values.
 */
public enum FontStyle {
    PLAIN(Font.PLAIN),
    BOLD(Font.BOLD),
    ITALIC(Font.ITALIC),
    BOLD_ITALIC(Font.BOLD | Font.ITALIC);

    private final int value;

    FontStyle(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Case-insensitive; an unknown name gives PLAIN.
     */
    public static FontStyle fromName(String name) {
        for (FontStyle style : values()) {
            if (style.name().equalsIgnoreCase(name.trim()))
                return style;
        }
        return PLAIN;
    }

    /**
     * An unknown value gives PLAIN.
     */
    public static FontStyle fromValue(int value) {
        for (FontStyle style : values()) {
            if (style.value == value)
                return style;
        }
        return PLAIN;
    }
}
