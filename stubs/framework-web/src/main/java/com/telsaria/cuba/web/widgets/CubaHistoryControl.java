/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

import com.vaadin.server.AbstractExtension;

/** Catches the browser's Back button in the web client; its handler decides what going back does. */
public class CubaHistoryControl extends AbstractExtension {

    private static final long serialVersionUID = 1L;

    /** What the Back button does. */
    public interface HistoryBackHandler {
        void onHistoryBackPerformed();
    }
}
