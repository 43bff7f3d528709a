/*
 * Maps the editor's base mode, edit or view, to its lowercase string, with value() and fromValue
 * converting both ways.
 */
package com.telsaria.thesis.web.ui.common.ede.onlyoffice.config;

/**
 * Установить базовый режим редактора
 */
public enum OnlyOfficeEditorMode {

    /**
     * edit - редактирование документа
     */
    EDIT("edit"),

    /**
     * view - просмотр документа
     */
    VIEW("view");

    private final String value;

    OnlyOfficeEditorMode(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Any string other than exactly "edit" or "view", null included, ends in
     * IllegalArgumentException carrying the input.
     */
    public static OnlyOfficeEditorMode fromValue(String v) {
        for (OnlyOfficeEditorMode c : OnlyOfficeEditorMode.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
