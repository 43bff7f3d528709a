/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets.addons.aceeditor;

import java.util.List;

/** Gives the suggestions at the cursor of a text and applies the one chosen. */
public interface Suggester {

    List<Suggestion> getSuggestions(String text, int cursor);

    /** The text after the suggestion is inserted at the cursor. */
    String applySuggestion(Suggestion suggestion, String text, int cursor);
}
