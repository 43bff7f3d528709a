package com.telsaria.thesis.reminderfx.utils;

import java.util.Locale;

/**
 * Reads the ".properties" files of a bundle as UTF-8 (as the 001 control does). A bundle is read
 * in the language asked for, else from its base file, never in the system's language.
 */
public class UTF8Control extends com.telsaria.thesis.reminder.ui.common.UTF8Control {

    @Override
    public Locale getFallbackLocale(String baseName, Locale locale) {
        return null;
    }
}
