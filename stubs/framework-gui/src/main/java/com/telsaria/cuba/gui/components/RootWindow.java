/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** The top-level window of a UI (the main window). */
public interface RootWindow extends Window.TopLevelWindow {
}
