/*
 * Loads UI texts from a properties file chosen by locale and serves them through a static
 * instance. init must run before get: it builds the instance, records the locale, and pushes
 * translated button and label texts for Swing option panes and file choosers into UIManager. A key
 * with no entry comes back as the key itself.
 */
package com.telsaria.thesis.assistant.print;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.swing.UIManager;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Messages {

    private static Logger log = LogManager.getLogger(Messages.class);

    private static Messages instance;
    /**
     * Set by the constructor, so the most recently built Messages decides getLocale, even one not
     * made through init.
     */
    private static String locale;

    private Properties properties;

    public Messages(String locale) {
        Messages.locale = locale;
        // Any locale starting with ru, such as ru_RU, picks messages_ru.properties; every other
        // locale uses messages.properties. The name is relative, so it resolves in this class's
        // package.
        String suffix = locale.startsWith("ru") ? "_ru" : "";
        InputStream stream =
                getClass().getResourceAsStream("messages" + suffix + ".properties");
        try {
            // Read as UTF-8 rather than the ISO-8859-1 that Properties.load(InputStream) assumes.
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            properties = new Properties();
            properties.load(reader);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            // A load failure is rethrown unchecked, so init fails and instance keeps its previous
            // value.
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

        // A key missing from the file is stored as the key string itself, because get falls back
        // to the key.
        UIManager.put("OptionPane.yesButtonText", get("OptionPane.yes"));
        UIManager.put("OptionPane.noButtonText", get("OptionPane.no"));
        UIManager.put("OptionPane.cancelButtonText", get("OptionPane.cancel"));

        String[] fileChooserKeys = {"FileChooser.lookInLabelText", "FileChooser.filesOfTypeLabelText",
                "FileChooser.upFolderToolTipText", "FileChooser.fileNameLabelText", "FileChooser.homeFolderToolTipText", "FileChooser.newFolderToolTipText",
                "FileChooser.newFolderButtonText", "FileChooser.listViewButtonToolTipText", "FileChooser.detailsViewButtonToolTipText", "FileChooser.saveButtonText",
                "FileChooser.openButtonText", "FileChooser.cancelButtonText", "FileChooser.updateButtonText", "FileChooser.helpButtonText", "FileChooser.saveButtonToolTipText",
                "FileChooser.openButtonToolTipText", "FileChooser.cancelButtonToolTipText", "FileChooser.updateButtonToolTipText", "FileChooser.helpButtonToolTipText"};
        for (String key : fileChooserKeys) {
            UIManager.put(key, get(key));
        }
    }

    public static String get(String key) {
        if (instance == null)
            throw new IllegalStateException("Messages not initialized");
        return instance.getMessage(key);
    }

    public String getMessage(String key) {
        String message = properties.getProperty(key);
        return message == null ? key : message;
    }

    public static String getLocale() {
        return locale;
    }
}
