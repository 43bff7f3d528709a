/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.logging;

/** The logger category of the UI's performance measurements. */
public final class UIPerformanceLogger {

    private UIPerformanceLogger() {
    }
}
