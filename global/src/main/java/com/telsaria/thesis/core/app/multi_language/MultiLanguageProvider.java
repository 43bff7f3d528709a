/*
 * Forwards static calls to the MultiLanguageHelper bean, so code without injection can read and
 * convert multi-language JSON captions. The MultiLanguageString overloads unwrap the value's JSON
 * before reaching the helper, and return null for a null value. escape works on its own, with no
 * bean, turning a caption into text that can sit inside a JSON string.
 */
package com.telsaria.thesis.core.app.multi_language;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageCaption;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;

import javax.annotation.Nullable;

/**
 * Static access to the {@link MultiLanguageHelper} bean, for code that has no injection
 * (entities, datatypes, converters).
 */
public final class MultiLanguageProvider {

    private MultiLanguageProvider() {
    }

    /**
     * Looks the bean up by name on every call instead of caching it, so this class holds no state
     * of its own. Every public method except escape needs the bean to be available when it is
     * called.
     */
    protected static MultiLanguageHelper getHelper() {
        return AppBeans.get(MultiLanguageHelper.NAME);
    }

    public static boolean isMultiLanguageFormat(String json) {
        return getHelper().isMultiLanguageFormat(json);
    }

    public static String getCaption(String json) {
        return getHelper().getCaption(json);
    }

    public static String getCaption(String json, @Nullable String language) {
        return getHelper().getCaption(json, language);
    }

    public static String getCaption(MultiLanguageString value) {
        return value == null ? null : getCaption(value.getJson());
    }

    public static String getCaption(MultiLanguageString value, @Nullable String language) {
        return value == null ? null : getCaption(value.getJson(), language);
    }

    public static String getFormattedCaption(String json) {
        return getHelper().getFormattedCaption(json);
    }

    public static String convertToMultiLanguageFormat(String json, @Nullable String language) {
        return getHelper().convertToMultiLanguageFormat(json, language);
    }

    @Nullable
    public static MultiLanguageCaption convertToMultiLanguageCaption(String json) {
        return getHelper().convertToMultiLanguageCaption(json);
    }

    public static String getDefaultLanguage() {
        return getHelper().getDefaultLanguage();
    }

    /**
     * Escapes a caption for a JSON string value: backslash, quote and control characters.
     * Null stays null.
     */
    public static String escape(String caption) {
        if (caption == null)
            return null;
        // Sized to the input length; each escaped character adds more, and the builder grows past
        // that size.
        StringBuilder sb = new StringBuilder(caption.length());
        for (char c : caption.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    // Any other control character below 0x20 becomes a backslash, the letter u and
                    // four lowercase hex digits, so 0x1f is written as 001f after the u.
                    // Characters from 0x20 upward pass through unchanged.
                    if (c < 0x20)
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }
}
