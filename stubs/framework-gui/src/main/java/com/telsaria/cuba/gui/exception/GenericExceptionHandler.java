/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.exception;

import com.telsaria.cuba.gui.WindowManager;

/** Handles an exception of the GUI by showing it in the window manager; true when it did. */
public interface GenericExceptionHandler {

    boolean handle(Throwable exception, WindowManager windowManager);
}
