/*
 * Autocomplete suggestion that carries an integer priority alongside the display text, value,
 * suffix and replacement range handled by Suggestion.
 */
package com.telsaria.thesis.gui.components.suggestiontextarea;

import com.telsaria.cuba.gui.components.autocomplete.AutoCompleteSupport;
import com.telsaria.cuba.gui.components.autocomplete.Suggestion;

public class OrderedSuggestion extends Suggestion {
    /**
     * Set only through the constructor and read through getPriority; no setter changes it.
     */
    protected int priority;

    public OrderedSuggestion(AutoCompleteSupport textArea, String dsp, String value, String suffix, int replaceFrom, int replaceTo, int priority) {
        super(textArea, dsp, value, suffix, replaceFrom, replaceTo);
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
