/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets.addons.aceeditor;

import com.vaadin.ui.UI;
import elemental.json.Json;
import elemental.json.JsonArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Suggestions for an editor: as the user types, the suggester is asked for the suggestions where the word at the
 * cursor began, and those whose text starts with the part of the word typed since are kept here; applying one
 * rewrites the editor's text. No suggestion popup widget is compiled: the kept suggestions are shown as a list at the
 * editor by the stand-in's suggestionList.js, where a click or Enter picks one.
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
        editor.suggestionExtension = this;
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
                showSuggestions();
            }
        });
    }

    /** Shows the suggestions as a list at the editor (none closes it); the one picked there is applied. */
    protected void showSuggestions() {
        UI ui = editor.getUI();
        if (ui == null) {
            return;
        }
        JsonArray texts = Json.createArray();
        for (Suggestion suggestion : getSuggestions()) {
            texts.set(texts.length(), suggestion.getDisplayText());
        }
        ui.getPage().getJavaScript().addFunction("aceSuggestionApply", args -> {
            Object picked = ui.getConnectorTracker().getConnector(args.getString(0));
            if (picked instanceof AceEditor && ((AceEditor) picked).suggestionExtension != null) {
                ((AceEditor) picked).suggestionExtension.applySuggestion(args.getString(1));
            }
        });
        ui.getPage().getJavaScript().execute("aceSuggestionList('" + editor.getConnectorId() + "'," + texts.toJson() + ")");
    }

    public void setShowDescriptions(boolean showDescriptions) {
        this.showDescriptions = showDescriptions;
    }

    public List<Suggestion> getSuggestions() {
        return Collections.unmodifiableList(suggestions);
    }

    /** Applies the shown suggestion of this text (picked in the list). */
    public void applySuggestion(String displayText) {
        for (Suggestion suggestion : getSuggestions()) {
            if (suggestion.getDisplayText().equals(displayText)) {
                applySuggestion(suggestion);
                return;
            }
        }
    }

    /** Inserts the suggestion at the editor's cursor. */
    public void applySuggestion(Suggestion suggestion) {
        String text = editor.getValue() == null ? "" : editor.getValue();
        int cursor = Math.min(editor.getCursorPosition(), text.length());
        editor.setValue(suggester.applySuggestion(suggestion, text, cursor));
        suggestions = Collections.emptyList();
    }
}
