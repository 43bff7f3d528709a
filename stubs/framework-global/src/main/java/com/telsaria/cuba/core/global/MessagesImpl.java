/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

/**
 * Messages from "messages.properties" files (UTF-8) under the conf directory ("cuba.confDir": the
 * deployed processes' packs, read again when changed) before those on the classpath: a pack is a package, or
 * several packages separated by spaces (the last one wins); a key not found in a package is looked
 * for in its parent packages and then in the main pack ("cuba.mainMessagePack"). For a locale the
 * file messages_&lt;lang&gt;.properties comes before messages.properties. A message not found there is looked for
 * remotely ({@link #searchRemotely}: in a client tier, the middleware's packs), else it is the key.
 */
@Component(Messages.NAME)
public class MessagesImpl implements Messages {

    private final Map<String, Properties> files = new ConcurrentHashMap<>();
    private final Map<File, Map.Entry<Long, Properties>> confFiles = new ConcurrentHashMap<>();
    private final MessageTools tools = new MessageTools(this);

    @Override
    public MessageTools getTools() {
        return tools;
    }

    @Override
    public String getMainMessagePack() {
        String pack = AppContext.getProperty("cuba.mainMessagePack");
        // With "cuba.mainMessagePack" unset, this stub falls back to a fixed pack name, while the
        // framework's messages bean stops with an IllegalStateException because the property is
        // required.
        return pack == null ? "com.telsaria.cuba.core" : pack;
    }

    protected Locale currentLocale() {
        SecurityContext securityContext = AppContext.getSecurityContext();
        if (securityContext != null && securityContext.getSession() != null
                && securityContext.getSession().getLocale() != null) {
            return securityContext.getSession().getLocale();
        }
        return tools.getDefaultLocale();
    }

    @Override
    public String getMessage(Class caller, String key) {
        return getMessage(caller, key, null);
    }

    @Override
    public String getMessage(Class caller, String key, Locale locale) {
        return getMessage(caller.getPackage().getName(), key, locale);
    }

    @Override
    public String getMessage(Enum caller) {
        return getMessage(caller, null);
    }

    @Override
    public String getMessage(Enum caller, Locale locale) {
        Class<?> c = caller.getDeclaringClass();
        String className = c.getName().substring(c.getPackage().getName().length() + 1);
        return getMessage(c.getPackage().getName(), className + "." + caller.name(), locale);
    }

    @Override
    public String getMessage(String packs, String key) {
        return getMessage(packs, key, null);
    }

    @Override
    public String getMessage(String packs, String key, Locale locale) {
        String message = findMessage(packs, key, locale);
        return message != null ? message : key;
    }

    @Override
    public String formatMessage(Class caller, String key, Object... params) {
        return format(getMessage(caller, key), params, null);
    }

    @Override
    public String formatMessage(Class caller, String key, Locale locale, Object... params) {
        return format(getMessage(caller, key, locale), params, locale);
    }

    @Override
    public String formatMessage(String packs, String key, Object... params) {
        return format(getMessage(packs, key), params, null);
    }

    @Override
    public String formatMessage(String packs, String key, Locale locale, Object... params) {
        return format(getMessage(packs, key, locale), params, locale);
    }

    private String format(String pattern, Object[] params, Locale locale) {
        try {
            return String.format(locale != null ? locale : currentLocale(), pattern, params);
        } catch (IllegalFormatException e) {
            return MessageFormat.format(pattern, params);
        }
    }

    @Override
    public String getMainMessage(String key) {
        return getMessage(getMainMessagePack(), key, null);
    }

    @Override
    public String getMainMessage(String key, Locale locale) {
        return getMessage(getMainMessagePack(), key, locale);
    }

    @Override
    public String formatMainMessage(String key, Object... params) {
        return format(getMainMessage(key), params, null);
    }

    @Nullable
    @Override
    public String findMessage(String packs, String key, @Nullable Locale locale) {
        if (locale == null) {
            locale = currentLocale();
        }
        String message = searchPacks(packs, key, locale);
        if (message == null) {
            String main = getMainMessagePack();
            if (!main.equals(packs)) {
                message = searchPacks(main, key, locale);
            }
        }
        return message != null ? message : searchRemotely(packs, key, locale);
    }

    /** The message of the key in the packs (and their parent packages) of this tier, not the main pack; else null. */
    @Nullable
    public String findPackMessage(String packs, String key, Locale locale) {
        return searchPacks(packs, key, locale);
    }

    /** A message this tier's packs do not have: none here (a client tier asks the middleware). */
    @Nullable
    protected String searchRemotely(String packs, String key, Locale locale) {
        return null;
    }

    /** Whether this tier has a file of the pack or of one of its parent packages. */
    protected boolean hasPack(String pack, Locale locale) {
        for (String p = pack; !p.isEmpty(); p = parent(p)) {
            for (String name : fileNames(p, locale)) {
                if (!loadConf(name).isEmpty() || !load(name).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    private String searchPacks(String packs, String key, Locale locale) {
        List<String> list = new ArrayList<>(Arrays.asList(packs.trim().split("\\s+")));
        Collections.reverse(list);
        for (String pack : list) {
            for (String p = pack; !p.isEmpty(); p = parent(p)) {
                String message = searchPack(p, key, locale);
                if (message != null) {
                    return message;
                }
            }
        }
        return null;
    }

    private static String parent(String pack) {
        return pack.contains(".") ? pack.substring(0, pack.lastIndexOf('.')) : "";
    }

    private static List<String> fileNames(String pack, Locale locale) {
        String path = pack.replace('.', '/') + "/messages";
        List<String> names = new ArrayList<>();
        if (!locale.getCountry().isEmpty()) {
            names.add(path + "_" + locale.getLanguage() + "_" + locale.getCountry() + ".properties");
        }
        names.add(path + "_" + locale.getLanguage() + ".properties");
        names.add(path + ".properties");
        return names;
    }

    private String searchPack(String pack, String key, Locale locale) {
        for (String name : fileNames(pack, locale)) {
            String value = loadConf(name).getProperty(key, load(name).getProperty(key));
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private Properties loadConf(String name) {
        String confDir = AppContext.getProperty("cuba.confDir");
        File file = confDir == null ? null : new File(confDir, name);
        if (file == null || !file.isFile()) {
            return new Properties();
        }
        long modified = file.lastModified();
        Map.Entry<Long, Properties> cached = confFiles.get(file);
        if (cached == null || cached.getKey() != modified) {
            Properties properties = new Properties();
            try (InputStream stream = Files.newInputStream(file.toPath())) {
                properties.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new RuntimeException("Unable to read " + file, e);
            }
            cached = new AbstractMap.SimpleEntry<>(modified, properties);
            confFiles.put(file, cached);
        }
        return cached.getValue();
    }

    private Properties load(String name) {
        return files.computeIfAbsent(name, n -> {
            Properties properties = new Properties();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = MessagesImpl.class.getClassLoader();
            }
            try (InputStream stream = loader.getResourceAsStream(n)) {
                if (stream != null) {
                    properties.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new RuntimeException("Unable to read " + n, e);
            }
            return properties;
        });
    }
}
