/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.SourceCodeEditor;
import com.telsaria.cuba.gui.components.autocomplete.AutoCompleteSupport;
import com.telsaria.cuba.gui.components.autocomplete.Suggester;
import com.telsaria.cuba.web.widgets.CubaSourceCodeEditor;
import com.telsaria.cuba.web.widgets.addons.aceeditor.Suggestion;
import com.telsaria.cuba.web.widgets.addons.aceeditor.SuggestionExtension;

import java.util.ArrayList;
import java.util.List;

/** A source code field over the Vaadin code editor, with suggestions from a suggester. */
public class WebSourceCodeEditor extends WebAbstractField<CubaSourceCodeEditor, String> implements SourceCodeEditor {

    protected Suggester suggester;
    protected SuggestionExtension suggestionExtension;
    protected Mode mode = Mode.Text;
    protected boolean showLineNumbers = true;
    protected boolean handleTabKey;

    public WebSourceCodeEditor() {
        component = createCubaSourceCodeEditor();
        component.addValueChangeListener(e -> {
            if (e.isUserOriginated()) {
                setValueFromPresentation(e.getValue() == null || e.getValue().isEmpty() ? null : e.getValue());
            }
        });
    }

    protected CubaSourceCodeEditor createCubaSourceCodeEditor() {
        return new CubaSourceCodeEditor();
    }

    @Override
    public CubaSourceCodeEditor getComposition() {
        return component;
    }

    @Override
    protected void setValueToPresentation(String value) {
        component.setValue(value == null ? "" : value);
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    @Override
    public void setMode(Mode mode) {
        // Only the field is set in this stub, so the editor's highlighting stays as it is; in the
        // framework, setting the mode also switches the code editor's syntax highlighting to that
        // language.
        this.mode = mode;
    }

    @Override
    public void setSuggester(Suggester suggester) {
        this.suggester = suggester;
        if (suggester != null && suggestionExtension == null) {
            suggestionExtension = new SuggestionExtension(new SourceCodeEditorSuggester(this));
            suggestionExtension.extend(component);
        }
    }

    @Override
    public AutoCompleteSupport getAutoCompleteSupport() {
        return new AutoCompleteSupport() {
            @Override
            public int getCursorPosition() {
                return component.getCursorPosition();
            }

            @Override
            public Object getValue() {
                return component.getValue();
            }
        };
    }

    @Override
    public void setShowGutter(boolean showGutter) {
        component.setShowGutter(showGutter);
    }

    @Override
    public boolean isShowGutter() {
        return component.isShowGutter();
    }

    @Override
    public void setHighlightActiveLine(boolean highlightActiveLine) {
        component.setHighlightActiveLine(highlightActiveLine);
    }

    @Override
    public boolean isHighlightActiveLine() {
        return component.isHighlightActiveLine();
    }

    /** Asks the field's suggester for suggestions and applies one by replacing the text it covers. */
    public static class SourceCodeEditorSuggester implements com.telsaria.cuba.web.widgets.addons.aceeditor.Suggester {

        protected final WebSourceCodeEditor editor;

        public SourceCodeEditorSuggester(WebSourceCodeEditor editor) {
            this.editor = editor;
        }

        @Override
        public List<Suggestion> getSuggestions(String text, int cursor) {
            List<Suggestion> result = new ArrayList<>();
            if (editor.suggester == null) {
                return result;
            }
            for (com.telsaria.cuba.gui.components.autocomplete.Suggestion s
                    : editor.suggester.getSuggestions(editor.getAutoCompleteSupport(), text, cursor)) {
                result.add(new Suggestion(s.getDisplayText(), "", s.getValueText()));
            }
            return result;
        }

        @Override
        public String applySuggestion(Suggestion suggestion, String text, int cursor) {
            return text.substring(0, cursor) + suggestion.getSuggestionText() + text.substring(cursor);
        }
    }
}
