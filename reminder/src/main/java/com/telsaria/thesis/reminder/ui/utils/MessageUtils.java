/*
 * Looks up localized text by key from a properties file chosen by the default locale's language
 * and read as UTF-8. A shared static Properties is loaded lazily on first use and then reused, and
 * addProperties can merge an extra stream in during that first load. getMessage(Class, id) instead
 * reads the file next to the given class on every call. Messages for exceptions go through the
 * registered handlers first, then fall back to a lookup keyed by the exception message. Each
 * lookup returns the key itself when it is not found.
 */
package com.telsaria.thesis.reminder.ui.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MessageUtils {
    private static Logger log = Logger.getLogger(MessageUtils.class);

    private static Properties properties;
    /**
     * Tried in insertion order by getMessageError, and the first non-blank result is used.
     */
    private static List<ExceptionHandler> handlers = new LinkedList<ExceptionHandler>();

    public static void addHandler(ExceptionHandler handler) {
        handlers.add(handler);
    }
    public static void removeHandler(ExceptionHandler handler) {
        handlers.remove(handler);
    }

    public interface ExceptionHandler {
        String process(Exception e);
    }

    public static String getPropertiesFileName() {
        // Example: the language en gives messages.properties, and de gives messages_de.properties.
        return "messages" + ("en".equals(Locale.getDefault().getLanguage()) ? "" : "_" + Locale.getDefault().getLanguage()) + ".properties";
    }

    public static void addProperties (InputStream inputStream) {
        // Merges only when the shared properties are not loaded yet: the locale file is loaded
        // first, then the stream's entries replace any equal keys. Later calls ignore the stream.
        if (properties == null){
            properties = getProperties();
            try {
                Properties p = new Properties();
                p.load(new InputStreamReader(inputStream, "UTF8"));
                properties.putAll(p);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }
    private static Properties getProperties() {
        if (properties == null) {
            properties = new Properties();
            try {
                String fileName = getPropertiesFileName();
                // The resource name is resolved relative to this class's package. An IOException
                // is logged and leaves the properties empty or partly filled.
                properties.load(new InputStreamReader(MessageUtils.class.getResourceAsStream(fileName), "UTF8"));
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
        return properties;
    }

    public static synchronized String getMessage(String id) {
        if (getProperties().containsKey(id)) {
            return getProperties().getProperty(id);
        }
        return id;
    }

    private static Properties getProperties(Class clazz) {
        // Builds a new, uncached Properties from the locale file found relative to the given
        // class, and closes the stream in finally.
        Properties properties = new Properties();
        InputStream inputStream = null;
        try {
            String fileName = getPropertiesFileName();
            inputStream = clazz.getResourceAsStream(fileName);
            properties.load(new InputStreamReader(inputStream, "UTF8"));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return properties;
    }

    public static synchronized String getMessage(Class clazz, String id) {
        // Reads the file once per call, for both the check and the value.
        Properties classProperties = getProperties(clazz);
        if (classProperties.containsKey(id)) {
            return classProperties.getProperty(id);
        }
        return id;
    }

    public static synchronized String getMessageError(Exception e) {
        // A handler that returns null, empty or whitespace passes the exception on to the next
        // handler.
        for (ExceptionHandler handler: handlers) {
            String result = handler.process(e);
            if (StringUtils.isNotBlank(result)){
                return result;
            }
        }

        // The exception message is used as the key, so it may be null; a null id skips the
        // lookup.
        String id = e.getMessage();
        log.error(id, e);
        if (id != null && getProperties().containsKey(id)) {
            return getProperties().getProperty(id);
        }
        return id;
    }
}
