/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.theme;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The constants of each theme, read once from the classpath resource {@code <theme>-theme.properties}
 * (a theme without one has no constants).
 */
@Component(ThemeConstantsRepository.NAME)
public class ThemeConstantsRepository {

    public static final String NAME = "cuba_ThemeConstantsRepository";

    protected final Map<String, ThemeConstants> themes = new ConcurrentHashMap<>();

    public ThemeConstants getConstants(String themeName) {
        return themes.computeIfAbsent(themeName, this::load);
    }

    protected ThemeConstants load(String themeName) {
        Map<String, String> values = new HashMap<>();
        String resource = themeName + "-theme.properties";
        try (InputStream stream = ThemeConstantsRepository.class.getClassLoader().getResourceAsStream(resource)) {
            if (stream != null) {
                Properties properties = new Properties();
                properties.load(stream);
                for (String key : properties.stringPropertyNames()) {
                    values.put(key, properties.getProperty(key));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read " + resource, e);
        }
        return new ThemeConstants(values);
    }
}
