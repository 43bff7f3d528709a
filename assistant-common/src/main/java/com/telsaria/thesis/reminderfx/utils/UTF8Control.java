package com.telsaria.thesis.reminderfx.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javafx.scene.control.Control;

/**
 * Reads the ".properties" files of a bundle as UTF-8 (as the 001 control does). A bundle is read
 * in the language asked for, else from its base file, never in the system's language.
 */
public class UTF8Control extends com.telsaria.thesis.reminder.ui.common.UTF8Control {

    @Override
    public Locale getFallbackLocale(String baseName, Locale locale) {
        return null;
    }

    /**
     * With JavaFX on the module path the class loader does not show the files of javafx.controls'
     * packages (its control texts); those are read through the module, whose package the start
     * opens to the application.
     */
    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IllegalAccessException, InstantiationException, IOException {
        ResourceBundle bundle = super.newBundle(baseName, locale, format, loader, reload);
        if (bundle == null) {
            InputStream stream = Control.class.getModule().getResourceAsStream(toResourceName(toBundleName(baseName, locale), "properties"));
            if (stream != null) {
                try {
                    bundle = new PropertyResourceBundle(stream);
                } finally {
                    stream.close();
                }
            }
        }
        return bundle;
    }
}
