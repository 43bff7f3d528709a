/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.autocomplete;

import java.util.List;

/** Gives the suggestions for the text at the cursor. */
public interface Suggester {

    List<Suggestion> getSuggestions(AutoCompleteSupport source, String text, int cursorPosition);
}
