/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.theme;

import java.util.Map;

/** The constants of the current theme (sizes, icon names), read from its properties. */
public class ThemeConstants {

    protected final Map<String, String> properties;

    public ThemeConstants(Map<String, String> properties) {
        this.properties = properties;
    }

    public String get(String name) {
        return properties.get(name);
    }

    public int getInt(String name) {
        String value = properties.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Theme constant " + name + " is not defined");
        }
        return Integer.parseInt(value.trim());
    }

    public Map<String, String> getValues() {
        return properties;
    }
}
