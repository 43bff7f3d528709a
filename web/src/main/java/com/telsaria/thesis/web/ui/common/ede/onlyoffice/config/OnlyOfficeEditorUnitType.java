package com.telsaria.thesis.web.ui.common.ede.onlyoffice.config;

/**
 * Единица измерения (онлайн-редакторы).
 * Возможные значения: cm (по умолчанию), pt, inch.
 * Особые версии редактора принимают только значения cm (наборы настраиваемых плагинов) или pt или inch (презентации и таблицы).
 */
public enum OnlyOfficeEditorUnitType {

    /**
     * Constant names differ from their values, so fromValue("cm") works but
     * fromValue("CENTIMETERS") throws.
     */
    CENTIMETERS("cm"),
    POINTS("pt"),
    INCHES("inch");

    private final String value;

    OnlyOfficeEditorUnitType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Compares against the short codes only; unknown code or null throws IllegalArgumentException.
     */
    public static OnlyOfficeEditorUnitType fromValue(String v) {
        for (OnlyOfficeEditorUnitType c : OnlyOfficeEditorUnitType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
