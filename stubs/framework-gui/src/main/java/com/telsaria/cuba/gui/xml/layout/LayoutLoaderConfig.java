/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout;

import com.telsaria.cuba.gui.components.Component;

import java.util.HashMap;
import java.util.Map;

/** Which loader class builds each XML element name. */
public class LayoutLoaderConfig {

    protected final Map<String, Class<? extends ComponentLoader>> loaders = new HashMap<>();

    public void register(String tagName, Class<? extends ComponentLoader> loaderClass) {
        loaders.put(tagName, loaderClass);
    }

    /** Registers the loaders of an application palette (they replace the loaders of the same elements). */
    public void register(com.telsaria.cuba.gui.ComponentPalette palette) {
        loaders.putAll(palette.getLoaders());
    }

    public Class<? extends ComponentLoader> getLoader(String name) {
        return loaders.get(name);
    }

    public Map<String, Class<? extends ComponentLoader>> getLoaders() {
        return loaders;
    }
}
