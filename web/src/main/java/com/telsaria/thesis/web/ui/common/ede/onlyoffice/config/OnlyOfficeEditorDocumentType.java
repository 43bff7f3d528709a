package com.telsaria.thesis.web.ui.common.ede.onlyoffice.config;

/**
 * Устанавливает тип документа (обязательно)
 */
public enum OnlyOfficeEditorDocumentType {

    /**
     * text - документ доступный для редактирования
     */
    TEXT("text"),

    /**
     * spreadsheet - таблица доступная для редактирования
     */
    SPREADSHEET("spreadsheet"),

    /**
     * presentation - слайд доступный для редактирования
     */
    PRESENTATION("presentation");

    /**
     * Lowercase string that goes into the editor config, as opposed to the constant name.
     */
    private final String value;

    OnlyOfficeEditorDocumentType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Lookup is exact and case-sensitive against the lowercase strings above; null or any other
     * value throws IllegalArgumentException carrying that value, never returns null.
     */
    public static OnlyOfficeEditorDocumentType fromValue(String v) {
        for (OnlyOfficeEditorDocumentType c : OnlyOfficeEditorDocumentType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
