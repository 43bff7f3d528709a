package com.telsaria.thesis.web.toolkit.ui.suggestiontextarea;

import com.telsaria.cuba.web.widgets.CubaSourceCodeEditor;
import com.vaadin.annotations.JavaScript;

/**
 * Text area with suggestions: grows between a minimum and maximum number of lines and shows a default text while
 * empty; an "@" typed there stays in the text (suggestionTextArea.js).
 */
@JavaScript("vaadin://resources/js/suggestionTextArea.js")
public class ThesisSuggestionTextArea extends CubaSourceCodeEditor {

    protected int maxLines;

    protected int minLines;

    public ThesisSuggestionTextArea() {
        addStyleName("thesis-suggestion-textarea");
        addValueChangeListener(e -> fitRows());
    }

    public void setMinHeight(int minHeight) {
        setHeight(Math.max(minHeight, 0), Unit.PIXELS);
    }

    public void setMinLines(int minLines) {
        this.minLines = minLines;
        setRows(minLines);
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        fitRows();
    }

    public void setDefaultText(String text) {
        setPlaceholder(text);
    }

    /** Shows as many lines as the text has, up to the maximum. */
    protected void fitRows() {
        if (maxLines <= 0) {
            return;
        }
        String value = getValue() == null ? "" : getValue();
        int lines = value.split("\n", -1).length;
        setRows(Math.min(Math.max(lines, minLines), maxLines));
    }
}
