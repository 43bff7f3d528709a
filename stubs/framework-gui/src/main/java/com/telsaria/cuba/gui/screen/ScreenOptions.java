/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.screen;

/** Options handed to a screen when it is created. */
public interface ScreenOptions {
}
