/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

/** Gives the window manager of the current UI. */
public interface WindowManagerProvider {

    String NAME = "cuba_WindowManagerProvider";

    WindowManager get();
}
