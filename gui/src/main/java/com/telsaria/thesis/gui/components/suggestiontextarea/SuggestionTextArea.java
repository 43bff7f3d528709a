/*
 * Component contract for a source-code editor that offers suggestions. Callers can register
 * listeners for focus, blur, suggestion apply and focus switching, and can set sizing, wrapping,
 * read-only state and the suggestion popup. Suggestion key bindings are added or removed as
 * modifier and key-code pairs.
 */
package com.telsaria.thesis.gui.components.suggestiontextarea;

import com.telsaria.cuba.gui.components.SourceCodeEditor;

public interface SuggestionTextArea extends SourceCodeEditor {

    /**
     * Component name under which this editor type is identified.
     */
    String NAME = "suggestionTextArea";

    public void addFocusListener(FocusListener listener);
    public void addBlurListener(BlurListener listener);
    public void addApplyListener(SuggestionApplyListener listener);
    public void removeApplyListener(SuggestionApplyListener listener);
    public void addSwitchFocusListener(SuggestionSwitchFocusListener suggestionSwitchFocusListener);
    public void removeSwitchFocusListener(SuggestionSwitchFocusListener suggestionSwitchFocusListener);
    public void setWordWrap(boolean wordWrap);
    public void setMinHeight(int minHeight);
    public void setMinLines(int minLines);
    public void setMaxLines(int maxLines);
    public void setDefaultText(String text);
    /**
     * Returns a SuggestionTextArea, so several key bindings can be chained in one expression.
     */
    public SuggestionTextArea bindSuggestionKeyCombination(int modifiers, int keyCode);
    public boolean removeSuggestionKeyBinding(int modifiers, int keyCode);
    public int getCountVisibleSuggestions();
    public void setCountVisibleSuggestions(int countVisibleSuggestions);
    public String getSuggesterPopupWidth();
    public void setSuggesterPopupWidth(String suggesterPopupWidth);
    public void setReadOnly(boolean readOnly);
    public boolean isReadOnly();

    /**
     * Registered through addApplyListener and removed through removeApplyListener.
     */
    public interface SuggestionApplyListener {
        /**
         * apply changes listener
         */
        public void apply();
    }

    /**
     * Registered through addSwitchFocusListener and removed through removeSwitchFocusListener.
     */
    public interface SuggestionSwitchFocusListener {

        /**
         * switch focus listener
         */
        public void switchFocus();

    }
}
