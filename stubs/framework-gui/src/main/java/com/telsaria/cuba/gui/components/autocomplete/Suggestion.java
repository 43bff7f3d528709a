/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.autocomplete;

/** A suggestion of a source code editor: the text shown and the text inserted. */
public class Suggestion {

    private final AutoCompleteSupport source;
    private final String displayText;
    private final String valueText;
    private final String suggestionId;
    private final int startPosition;
    private final int endPosition;

    public Suggestion(AutoCompleteSupport source, String displayText, String valueText, String suggestionId,
                      int startPosition, int endPosition) {
        this.source = source;
        this.displayText = displayText;
        this.valueText = valueText;
        this.suggestionId = suggestionId;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    public AutoCompleteSupport getSource() {
        return source;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getValueText() {
        return valueText;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }
}
