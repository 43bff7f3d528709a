/*
 * Loads one properties file of texts into a shared static instance and hands them out by key
 * through get(). init builds the instance and then at once copies the texts for option-pane
 * buttons and file-chooser labels into Swing's UIManager, so init must run before any dialog of
 * those kinds is built for it to show them translated.
 */
package com.telsaria.thesis.assistant.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.swing.UIManager;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Texts of a part in the page's language: "messages_ru.properties" for a locale starting with
 * "ru", else "messages.properties", read as UTF-8 beside the class given to init. get() throws
 * until init has run.
 */
public class Messages {

    private static Logger log = LogManager.getLogger(Messages.class);

    /**
     * Replaced on every init; the last call decides which texts get() returns.
     */
    private static Messages instance;
    /**
     * Written by the constructor, so creating a Messages directly also changes what getLocale()
     * reports.
     */
    private static String locale;

    private Properties properties;

    public Messages(String locale, Class clazz) {
        Messages.locale = locale;
        String suffix = locale.startsWith("ru") ? "_ru" : "";
        // A relative name, so the file is looked up in the package of clazz.
        InputStream stream = clazz.getResourceAsStream("messages" + suffix + ".properties");
        try {
            // Properties.load(InputStream) would read ISO-8859-1; the reader keeps non-Latin text
            // intact.
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            properties = new Properties();
            properties.load(reader);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            // Because instance is assigned only after the constructor returns, a failed load
            // leaves the previous instance in place.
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
        init(locale, Messages.class);
    }

    public static void init(String locale, Class clazz) {
        // Must come before the UIManager calls below, which read through get().
        instance = new Messages(locale, clazz);

        // Swing dialogs created later use the loaded language.
        UIManager.put("OptionPane.yesButtonText", get("OptionPane.yes"));
        UIManager.put("OptionPane.noButtonText", get("OptionPane.no"));
        UIManager.put("OptionPane.cancelButtonText", get("OptionPane.cancel"));

        String[] fileChooserKeys = {"FileChooser.lookInLabelText", "FileChooser.filesOfTypeLabelText",
                "FileChooser.upFolderToolTipText", "FileChooser.fileNameLabelText", "FileChooser.homeFolderToolTipText", "FileChooser.newFolderToolTipText",
                "FileChooser.newFolderButtonText", "FileChooser.listViewButtonToolTipText", "FileChooser.detailsViewButtonToolTipText", "FileChooser.saveButtonText",
                "FileChooser.openButtonText", "FileChooser.cancelButtonText", "FileChooser.updateButtonText", "FileChooser.helpButtonText", "FileChooser.saveButtonToolTipText",
                "FileChooser.openButtonToolTipText", "FileChooser.cancelButtonToolTipText", "FileChooser.updateButtonToolTipText", "FileChooser.helpButtonToolTipText"};
        for (String key : fileChooserKeys) {
            // A key absent from the file puts its own name as the label, for example
            // "FileChooser.helpButtonText".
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
