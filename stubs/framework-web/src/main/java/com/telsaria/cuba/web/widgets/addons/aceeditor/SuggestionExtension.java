/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets.addons.aceeditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Suggestions for an editor: as the user types, the suggester is asked for the suggestions at the cursor, which
 * are kept here; applying one rewrites the editor's text. Server side only (no suggestion popup widget is compiled).
 */
public class SuggestionExtension {

    protected final Suggester suggester;
    protected AceEditor editor;
    protected boolean showDescriptions = true;
    protected List<Suggestion> suggestions = Collections.emptyList();

    public SuggestionExtension(Suggester suggester) {
        this.suggester = suggester;
    }

    public void extend(AceEditor editor) {
        this.editor = editor;
        editor.addValueChangeListener(e -> {
            if (e.isUserOriginated()) {
                String text = e.getValue() == null ? "" : e.getValue();
                int cursor = Math.min(editor.getCursorPosition(), text.length());
                suggestions = new ArrayList<>(suggester.getSuggestions(text, cursor));
            }
        });
    }

    public void setShowDescriptions(boolean showDescriptions) {
        this.showDescriptions = showDescriptions;
    }

    public List<Suggestion> getSuggestions() {
        return Collections.unmodifiableList(suggestions);
    }

    /** Inserts the suggestion at the editor's cursor. */
    public void applySuggestion(Suggestion suggestion) {
        String text = editor.getValue() == null ? "" : editor.getValue();
        int cursor = Math.min(editor.getCursorPosition(), text.length());
        editor.setValue(suggester.applySuggestion(suggestion, text, cursor));
        suggestions = Collections.emptyList();
    }
}
