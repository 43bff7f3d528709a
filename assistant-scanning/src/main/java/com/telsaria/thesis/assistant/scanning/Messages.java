package com.telsaria.thesis.assistant.scanning;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Texts of the scanning windows and dialogs. Holds a single static instance, so init must run
 * before any text is requested.
 */
public class Messages {

    private static Logger log = LogManager.getLogger(Messages.class);

    private static Messages instance;
    private static String locale;

    private Properties properties;

    public Messages(String locale) {
        Messages.locale = locale;
        // Any locale starting with "ru" loads messages_ru.properties, all others messages.properties.
        String suffix = locale.startsWith("ru") ? "_ru" : "";
        InputStream stream = getClass().getResourceAsStream("messages" + suffix + ".properties");
        try {
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            properties = new Properties();
            properties.load(reader);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static void init(String locale) {
        instance = new Messages(locale);
    }

    public static String get(String key) {
        if (instance == null)
            throw new IllegalStateException("Messages not initialized");
        return instance.getMessage(key);
    }

    public String getMessage(String key) {
        String message = properties.getProperty(key);
        // A missing key falls back to the key itself.
        return message == null ? key : message;
    }

    public static String getLocale() {
        return locale;
    }
}
