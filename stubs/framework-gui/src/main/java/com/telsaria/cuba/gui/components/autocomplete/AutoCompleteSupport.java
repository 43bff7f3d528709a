/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.autocomplete;

/** What a suggester sees of the editor: its text and cursor. */
public interface AutoCompleteSupport {

    int getCursorPosition();

    Object getValue();
}
