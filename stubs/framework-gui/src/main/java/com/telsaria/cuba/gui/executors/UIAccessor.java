/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.executors;

/** Runs code that touches the UI from a background thread. */
public interface UIAccessor {

    /** Runs the code with the UI locked, later if the UI is busy. */
    void access(Runnable runnable);

    /** Runs the code with the UI locked and waits for it. */
    void accessSynchronously(Runnable runnable);
}
