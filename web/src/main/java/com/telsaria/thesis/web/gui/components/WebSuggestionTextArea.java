/*
 * Provides a multi-line text area with autocompletion, built on the source code editor wrapper
 * with the gutter, print margin and active-line highlight switched off. The suggestion extension
 * is created lazily, either when a non-null suggester is set or when a suggestion setting is first
 * accessed. After that the extension asks the adapter from createSourceCodeEditorSuggester for
 * suggestions, the adapter calls getSuggestions, and the configured suggester's results are
 * converted into ThesisSuggestion objects that carry a priority. Apply and switch-focus events
 * from the extension are passed on to the listener lists kept here, while focus, blur and
 * read-only calls go to the Vaadin composition.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.gui.components.autocomplete.Suggester;
import com.telsaria.cuba.web.gui.components.WebSourceCodeEditor;
import com.telsaria.cuba.web.widgets.CubaSourceCodeEditor;
import com.telsaria.cuba.web.widgets.addons.aceeditor.AceEditor;
import com.telsaria.cuba.web.widgets.addons.aceeditor.Suggestion;
import com.telsaria.thesis.gui.components.suggestiontextarea.BlurListener;
import com.telsaria.thesis.gui.components.suggestiontextarea.FocusListener;
import com.telsaria.thesis.gui.components.suggestiontextarea.OrderedSuggestion;
import com.telsaria.thesis.gui.components.suggestiontextarea.SuggestionTextArea;
import com.telsaria.thesis.web.toolkit.ui.suggestiontextarea.SuggestionTextAreaExtension;
import com.telsaria.thesis.web.toolkit.ui.suggestiontextarea.ThesisSuggestion;
import com.telsaria.thesis.web.toolkit.ui.suggestiontextarea.ThesisSuggestionTextArea;
import com.vaadin.event.FieldEvents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebSuggestionTextArea extends WebSourceCodeEditor implements SuggestionTextArea {

    /**
     * Notified in insertion order whenever the extension's handler reports that a suggestion was
     * applied; the add method skips listeners already present by equals.
     */
    protected List<SuggestionTextArea.SuggestionApplyListener> applyListeners = new ArrayList<>();
    protected List<SuggestionTextArea.SuggestionSwitchFocusListener> switchFocusListeners = new ArrayList<>();

    public WebSuggestionTextArea() {
        // Runs on every instance, so the editor chrome is off before any caller can configure the
        // component.
        disableSourceCodeEditorFunctions();
    }

    protected void disableSourceCodeEditorFunctions() {
        component.setShowGutter(false);
        component.setShowPrintMargin(false);
        component.setHighlightActiveLine(false);
    }

    /**
     * The casts to ThesisSuggestionTextArea in the sizing and default-text setters below depend on
     * component being the instance returned here.
     */
    protected CubaSourceCodeEditor createCubaSourceCodeEditor() {
        return new ThesisSuggestionTextArea();
    }

    /**
     * Creates the extension only once; setting null later keeps the existing extension, and
     * getSuggestions then returns an empty list.
     */
    @Override
    public void setSuggester(Suggester suggester) {
        this.suggester = suggester;
        if (suggester != null && suggestionExtension == null) {
            initSuggestionExtension();
        }
    }

    protected void initSuggestionExtension() {
        // The adapter passed in here is how the client-side extension obtains suggestions, so it
        // must exist before the extension is attached.
        SuggestionTextAreaExtension extension = createSuggestionTextAreaExtension(
                createSourceCodeEditorSuggester()
        );
        // The cast assumes the Vaadin component is an AceEditor, which the extension attaches to.
        extension.extend((AceEditor) component);
        extension.setShowDescriptions(false);
        extension.setSuggestionHandler(new SuggestionTextAreaExtension.SuggestionHandler() {
            public void apply() {
                for (SuggestionTextArea.SuggestionApplyListener applyListener : applyListeners) {
                    applyListener.apply();
                }
            }

            public void switchFocus() {
                for (SuggestionTextArea.SuggestionSwitchFocusListener switchFocusListener : switchFocusListeners) {
                    switchFocusListener.switchFocus();
                }
            }
        });
        // Assigned last, after the handler is installed, because getSuggestionExtension and
        // setSuggester treat a null value as "not yet created".
        suggestionExtension = extension;
    }

    protected SuggestionTextAreaExtension createSuggestionTextAreaExtension(com.telsaria.cuba.web.widgets.addons.aceeditor.Suggester sourceCodeEditorSuggester) {
        return new SuggestionTextAreaExtension(sourceCodeEditorSuggester);
    }

    /**
     * Lazy creation lets key bindings, visible count and popup width be configured before any
     * suggester is set.
     */
    protected SuggestionTextAreaExtension getSuggestionExtension() {
        if (suggestionExtension == null) {
            initSuggestionExtension();
        }
        return (SuggestionTextAreaExtension) suggestionExtension;
    }

    protected com.telsaria.cuba.web.widgets.addons.aceeditor.Suggester createSourceCodeEditorSuggester() {
        // The anonymous subclass routes lookups back to this component's getSuggestions, so
        // subclasses that override that method affect what the popup shows.
        return new SourceCodeEditorSuggester(this) {
            public List<Suggestion> getSuggestions(String input, int caret) {
                return WebSuggestionTextArea.this.getSuggestions(input, caret);
            }
        };
    }

    /**
     * With no suggester the result is empty; otherwise each autocomplete suggestion is converted
     * one-for-one, keeping the order the suggester returned.
     */
    protected List<Suggestion> getSuggestions(String input, int caret) {
        if (suggester == null) {
            return Collections.emptyList();
        }
        List<com.telsaria.cuba.gui.components.autocomplete.Suggestion> suggestions =
                suggester.getSuggestions(getAutoCompleteSupport(), input, caret);
        List<Suggestion> vSuggestions = new ArrayList<>();
        for (com.telsaria.cuba.gui.components.autocomplete.Suggestion s : suggestions) {
            vSuggestions.add(createThesisSuggestion(s));
        }
        return vSuggestions;
    }

    protected ThesisSuggestion createThesisSuggestion(com.telsaria.cuba.gui.components.autocomplete.Suggestion suggestion) {
        // Only OrderedSuggestion carries a priority; for example an ordered suggestion with
        // priority 5 keeps 5, while a plain suggestion gets 0.
        int priority = suggestion instanceof OrderedSuggestion ? ((OrderedSuggestion)suggestion).getPriority() : 0;
        return new ThesisSuggestion(
                suggestion.getDisplayText(),
                "",
                suggestion.getValueText(),
                suggestion.getStartPosition(),
                suggestion.getEndPosition(),
                priority
        );
    }

    @Override
    public void addFocusListener(final FocusListener focusListener) {
        // The intersection cast makes the lambda serializable along with the Vaadin component;
        // each call registers a new wrapper, and this class offers no way to remove it.
        getComposition().addFocusListener((FieldEvents.FocusListener & Serializable) event -> focusListener.focus());
    }

    public void addBlurListener(final BlurListener blurListener) {
        getComposition().addBlurListener((FieldEvents.BlurListener & Serializable) event -> blurListener.blur());
    }

    @Override
    public void addApplyListener(SuggestionApplyListener applyListener) {
        if (!applyListeners.contains(applyListener)) {
            applyListeners.add(applyListener);
        }
    }

    public void removeApplyListener(SuggestionApplyListener applyListener) {
        applyListeners.remove(applyListener);
    }

    @Override
    public void addSwitchFocusListener(SuggestionSwitchFocusListener switchFocusListener) {
        if (!switchFocusListeners.contains(switchFocusListener)) {
            switchFocusListeners.add(switchFocusListener);
        }
    }

    public void removeSwitchFocusListener(SuggestionSwitchFocusListener switchFocusListener) {
        switchFocusListeners.remove(switchFocusListener);
    }

    public void setWordWrap(boolean ww) {
        component.setWordWrap(true);
    }

    public void setMinHeight(int minHeight) {
        ((ThesisSuggestionTextArea)component).setMinHeight(minHeight);
    }

    public void setMinLines(int minLines) {
        ((ThesisSuggestionTextArea)component).setMinLines(minLines);
    }

    public void setMaxLines(int maxLines) {
        ((ThesisSuggestionTextArea)component).setMaxLines(maxLines);
    }

    public void setDefaultText(String text) {
        ((ThesisSuggestionTextArea)component).setDefaultText(text);
    }

    @Override
    public SuggestionTextArea bindSuggestionKeyCombination(int key, int modifier) {
        // Creates the extension if needed and returns this component so that several bindings can
        // be chained.
        getSuggestionExtension().bindKeyCombination(key, modifier);
        return this;
    }

    public boolean removeSuggestionKeyBinding(int key, int modifier) {
        // Returns the extension's result for whether a binding for this key and modifier pair was
        // removed.
        return getSuggestionExtension().removeKeyCombinationBinding(key, modifier);
    }

    public int getCountVisibleSuggestions() {
        return getSuggestionExtension().getCountVisibleSuggestions();
    }

    @Override
    public void setCountVisibleSuggestions(int countSuggestions) {
        getSuggestionExtension().setCountVisibleSuggestions(countSuggestions);
    }

    public String getSuggesterPopupWidth() {
        return getSuggestionExtension().getSuggesterPopupWidth();
    }

    public void setSuggesterPopupWidth(String popupWidth) {
        getSuggestionExtension().setSuggesterPopupWidth(popupWidth);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Read-only state is applied to the Vaadin composition itself, not to a field of this
        // class.
        getComposition().setReadOnly(readOnly);
    }

    public boolean isReadOnly() {
        return getComposition().isReadOnly();
    }
}
