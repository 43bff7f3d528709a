/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.xml.layout.ComponentLoader;

import java.util.Map;

/** A set of components and their XML loaders an application adds (or replaces) by element name. */
public interface ComponentPalette {

    Map<String, Class<? extends ComponentLoader>> getLoaders();

    Map<String, Class<? extends Component>> getComponents();
}
