/*
 * Maps each toolbar position to its lowercase string, with value() and fromValue converting
 * between a constant and its string.
 */
package com.telsaria.thesis.web.ui.common.ede.onlyoffice.config;

/**
 * Положение панели инструментов «top» — обычная панель сверху «bottom» — панель под документом
 */
public enum OnlyOfficeEditorEmbededToolbarDocked {

    TOP("top"),
    BOTTOM("bottom");
    private final String value;

    OnlyOfficeEditorEmbededToolbarDocked(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive, so "Top" or null finds no constant and throws
     * IllegalArgumentException carrying the input.
     */
    public static OnlyOfficeEditorEmbededToolbarDocked fromValue(String v) {
        for (OnlyOfficeEditorEmbededToolbarDocked c : OnlyOfficeEditorEmbededToolbarDocked.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
