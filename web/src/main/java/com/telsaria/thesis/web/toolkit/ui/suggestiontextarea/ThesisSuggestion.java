/*
 * Extends the ace editor's Suggestion with three immutable ints, the start and end positions and a
 * priority, which are fixed by the constructor and only read through getters; the display,
 * description and suggestion texts stay with the base class.
 */
package com.telsaria.thesis.web.toolkit.ui.suggestiontextarea;

import com.telsaria.cuba.web.widgets.addons.aceeditor.Suggestion;

/**
 * Suggestion that replaces a range of the text (from start to end) and is listed by priority.
 */
public class ThesisSuggestion extends Suggestion {

    protected final int startPosition;
    protected final int endPosition;
    protected final int priority;

    /**
     * Passes the three texts to the base class unchanged.
     */
    public ThesisSuggestion(String displayText, String descriptionText, String suggestionText,
                            int startPosition, int endPosition, int priority) {
        super(displayText, descriptionText, suggestionText);
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.priority = priority;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    public int getPriority() {
        return priority;
    }
}
