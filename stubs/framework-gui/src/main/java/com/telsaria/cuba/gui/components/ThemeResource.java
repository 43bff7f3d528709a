/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A resource of the current theme, by its path inside the theme. */
public interface ThemeResource extends Resource {

    ThemeResource setPath(String path);

    String getPath();
}
