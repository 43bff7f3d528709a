/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets.addons.aceeditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Suggestions for an editor: as the user types, the suggester is asked for the suggestions where the word at the
 * cursor began, and those whose text starts with the part of the word typed since are kept here; applying one
 * rewrites the editor's text. Server side only (no suggestion popup widget is compiled).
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
                // as the suggestion popup: asked where the word at the cursor began, narrowed to what was typed since
                int start = cursor;
                List<Suggestion> found = suggester.getSuggestions(text, start);
                while (found.isEmpty() && start > 0 && !Character.isWhitespace(text.charAt(start - 1))) {
                    found = suggester.getSuggestions(text, --start);
                }
                String typed = text.substring(start, cursor).toLowerCase();
                suggestions = new ArrayList<>();
                for (Suggestion suggestion : found) {
                    if (suggestion.getDisplayText().toLowerCase().startsWith(typed)) {
                        suggestions.add(suggestion);
                    }
                }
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
