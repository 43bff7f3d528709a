package com.telsaria.thesis.web.ui.common.ede.onlyoffice.config;

/**
 * Параметр определяет способ отображения исправлений, принятых другими пользователями (то есть права на просмотр исправлений)
 */
public enum OnlyOfficeEditorReviewDisplayType {

    /**
     * final - изменения отображаются в завершенном документе (завершенный документ с исправлениями невозможно отредактировать)
     */
    FINAL("final"),

    /**
     * markup - отображение документа со всеми изменениями, включенными в документ
     */
    MARKUP("markup"),

    /**
     * original - исходный документ можно посмотреть, но исправления - нельзя.
     */
    ORIGINAL("original");

    /**
     * Config string sent to the editor; the constant name is not used for this.
     */
    private final String value;

    OnlyOfficeEditorReviewDisplayType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Case-sensitive match against "final", "markup", "original"; any other value or null throws
     * IllegalArgumentException holding that value.
     */
    public static OnlyOfficeEditorReviewDisplayType fromValue(String v) {
        for (OnlyOfficeEditorReviewDisplayType c : OnlyOfficeEditorReviewDisplayType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
