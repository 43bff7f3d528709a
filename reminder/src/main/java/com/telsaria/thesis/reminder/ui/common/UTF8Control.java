/*
 * Builds each message bundle from the locale's .properties resource decoded as UTF-8; pass it to
 * ResourceBundle.getBundle to load messages this way.
 */
package com.telsaria.thesis.reminder.ui.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads the ".properties" message bundles as UTF-8 text.
 */
public class UTF8Control extends ResourceBundle.Control {

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IllegalAccessException, InstantiationException, IOException {
        String bundleName = toBundleName(baseName, locale);
        String resourceName = toResourceName(bundleName, "properties");
        InputStream stream = null;
        // On reload the resource is opened with caching turned off, so an edited file is read
        // again.
        if (reload) {
            URL url = loader.getResource(resourceName);
            if (url != null) {
                URLConnection connection = url.openConnection();
                if (connection != null) {
                    connection.setUseCaches(false);
                    stream = connection.getInputStream();
                }
            }
        } else {
            stream = loader.getResourceAsStream(resourceName);
        }
        // Returning null tells ResourceBundle this candidate does not exist, so it goes on to the
        // next candidate locale.
        if (stream == null) {
            return null;
        }
        try {
            // The constructor reads the whole reader, so the stream can be closed right after it.
            return new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } finally {
            stream.close();
        }
    }
}
