/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets.addons.aceeditor;

/** A suggestion of the code editor: the text shown, its description and the text it inserts. */
public class Suggestion {

    protected final String displayText;
    protected final String descriptionText;
    protected final String suggestionText;

    public Suggestion(String displayText, String descriptionText, String suggestionText) {
        this.displayText = displayText;
        this.descriptionText = descriptionText;
        this.suggestionText = suggestionText;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getSuggestionText() {
        return suggestionText;
    }
}
