/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets.addons.aceeditor;

import com.vaadin.annotations.JavaScript;

/**
 * The code editor of the source code fields, shown by Vaadin's own text area (no code editor widget is compiled):
 * gutter, print margin and active-line highlighting are kept as settings; its suggestions show as a list at it
 * (suggestionList.js).
 */
@JavaScript("suggestionList.js")
public class AceEditor extends com.vaadin.ui.TextArea {

    protected boolean showGutter = true;
    protected boolean showPrintMargin = true;
    protected boolean highlightActiveLine = true;
    protected SuggestionExtension suggestionExtension;

    public boolean isShowGutter() {
        return showGutter;
    }

    public void setShowGutter(boolean showGutter) {
        this.showGutter = showGutter;
    }

    public void setShowPrintMargin(boolean showPrintMargin) {
        this.showPrintMargin = showPrintMargin;
    }

    public boolean isHighlightActiveLine() {
        return highlightActiveLine;
    }

    public void setHighlightActiveLine(boolean highlightActiveLine) {
        this.highlightActiveLine = highlightActiveLine;
    }

    /** Sets the text as the user's own edit, as the browser sends it (e.g. a suggestion applied there). */
    public void setUserValue(String value) {
        setValue(value, true);
    }
}
