/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** Units of a component's width and height. */
public enum SizeUnit {
    PIXELS, PERCENTAGE
}
