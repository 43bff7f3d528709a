/*
 * Maps a language code to a Locale, with Russian as the default.
 */
package com.telsaria.thesis.core.app;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class LocaleProvider {

    /**
     * Locale used when no language is given.
     */
    public static final Locale DEFAULT_LOCALE = new Locale("ru");

    /**
     * en gives new Locale(en), while null or blank input gives DEFAULT_LOCALE.
     */
    public static Locale get(String lang) {
        return StringUtils.isNotBlank(lang) ? new Locale(lang) : DEFAULT_LOCALE;
    }
}
