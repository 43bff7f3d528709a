/*
 * Enumerates the stamp font styles, each carrying the int that StampWorker passes to java.awt.Font
 * as its style: 0 plain, 1 bold, 2 italic.
 */
package com.telsaria.thesis.core.app.stamp;

public enum FontStyle {

    plain(0),
    bold(1),
    italic(2);

    private final int value;

    FontStyle(int v) {
        value = v;
    }

    public int value() {
        return value;
    }

    public static FontStyle fromValue(int v) {
        for (FontStyle c : FontStyle.values()) {
            if (c.value == v) {
                return c;
            }
        }
        throw new IllegalArgumentException(String.valueOf(v));
    }

    /**
     * Unlike fromValue, an unknown or null name returns plain instead of throwing.
     */
    public static FontStyle fromName(String name) {
        for (FontStyle c : FontStyle.values()) {
            if (c.name().equals(name)) {
                return c;
            }
        }
        return plain;
    }
}
