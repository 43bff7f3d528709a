/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web;

import com.telsaria.cuba.gui.WindowManager;

/** The window manager of the web client (its legacy name): the screens of a UI. */
public interface WebWindowManager extends WindowManager {
}
