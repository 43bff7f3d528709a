package com.telsaria.thesis.web.ui.common.ede.onlyoffice.config;

/**
 * Editor appearance and behaviour; the config uses value(), not name().
 */
public enum OnlyOfficeEditorType {
    /**
     * desktop - поведение и внешний вид редактора рабочего стола
     */
    DESKTOP("desktop"),

    /**
     * mobile - поведение и внешний вид редактора мобильный
     */
    MOBILE("mobile"),

    /**
     * embedded - поведение внедренного документа в HTML-страницу
     */
    EMBEDDED("embedded");

    private final String value;

    OnlyOfficeEditorType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Only "desktop", "mobile" or "embedded" match exactly; otherwise IllegalArgumentException,
     * never null.
     */
    public static OnlyOfficeEditorType fromValue(String v) {
        for (OnlyOfficeEditorType c : OnlyOfficeEditorType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
