/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** Something that formats its value for display. */
public interface HasFormatter {

    Formatter getFormatter();

    void setFormatter(Formatter formatter);
}
