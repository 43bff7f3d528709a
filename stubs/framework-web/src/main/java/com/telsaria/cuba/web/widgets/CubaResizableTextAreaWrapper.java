/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/** A text area in a wrapper whose size is the text area's: the wrapper is sized, the text area fills it. */
public class CubaResizableTextAreaWrapper extends com.vaadin.ui.CustomField<String> {

    protected final com.vaadin.ui.TextArea textArea;

    public CubaResizableTextAreaWrapper(com.vaadin.ui.TextArea textArea) {
        this.textArea = textArea;
        textArea.setSizeFull();
    }

    @Override
    protected com.vaadin.ui.Component initContent() {
        return textArea;
    }

    @Override
    protected void doSetValue(String value) {
        textArea.setValue(value == null ? "" : value);
    }

    @Override
    public String getValue() {
        return textArea.getValue();
    }
}
