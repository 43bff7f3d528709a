/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.RichTextArea;
import com.telsaria.cuba.gui.components.data.ConversionException;

/** A rich text (HTML) area over the Vaadin rich text area. */
public class WebRichTextArea extends WebAbstractField<com.vaadin.ui.RichTextArea, String> implements RichTextArea {

    public WebRichTextArea() {
        component = new com.vaadin.ui.RichTextArea();
        component.addValueChangeListener(e -> {
            if (e.isUserOriginated()) {
                setValueFromPresentation(convertToModel(e.getValue()));
            }
        });
    }

    /** The value of the HTML typed: empty text is no value. */
    public String convertToModel(String componentRawValue) throws ConversionException {
        return componentRawValue == null || componentRawValue.isEmpty() ? null : componentRawValue;
    }

    @Override
    protected void setValueToPresentation(String value) {
        component.setValue(value == null ? "" : value);
    }
}
