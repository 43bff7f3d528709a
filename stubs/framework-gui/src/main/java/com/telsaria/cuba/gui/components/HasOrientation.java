/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A layout that lays its components out vertically or horizontally. */
public interface HasOrientation {

    enum Orientation {
        VERTICAL, HORIZONTAL
    }

    Orientation getOrientation();

    void setOrientation(Orientation orientation);
}
