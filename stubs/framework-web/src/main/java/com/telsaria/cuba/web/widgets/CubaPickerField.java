/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** The Vaadin picker: a read-only text field with the value's caption, and the action buttons beside it. */
public class CubaPickerField<T> extends CustomField<T> {

    protected final AbstractComponent field;
    protected final CssLayout container = new CssLayout();
    protected final List<CubaButton> buttons = new ArrayList<>();
    protected T internalValue;
    protected Function<? super T, String> captionFormatter = value -> String.valueOf(value);

    public CubaPickerField() {
        this(new TextField());
        ((TextField) field).setReadOnly(true);
    }

    protected CubaPickerField(AbstractComponent field) {
        this.field = field;
        container.setPrimaryStyleName("c-pickerfield-layout");
        container.addComponent(field);
    }

    public AbstractComponent getField() {
        return field;
    }

    public void setCaptionFormatter(Function<? super T, String> captionFormatter) {
        this.captionFormatter = captionFormatter;
        updateField();
    }

    public void addButton(CubaButton button, int index) {
        buttons.add(Math.min(index, buttons.size()), button);
        container.addComponent(button, Math.min(index + 1, container.getComponentCount()));
    }

    public void removeButton(CubaButton button) {
        buttons.remove(button);
        container.removeComponent(button);
    }

    @Override
    protected Component initContent() {
        return container;
    }

    @Override
    public T getValue() {
        return internalValue;
    }

    @Override
    protected void doSetValue(T value) {
        internalValue = value;
        updateField();
    }

    protected void updateField() {
        if (field instanceof TextField) {
            TextField textField = (TextField) field;
            boolean readOnly = textField.isReadOnly();
            textField.setReadOnly(false);
            textField.setValue(internalValue == null ? "" : captionFormatter.apply(internalValue));
            textField.setReadOnly(readOnly);
        }
    }

    /**
     * The id is only held in this stub and never sent to the browser, unlike the framework's
     * widgets, which put it on the client-side element.
     */
    protected String cubaId;

    /** The id the client side names the field by (kept beside the component's own id). */
    public String getCubaId() {
        return cubaId;
    }

    public void setCubaId(String cubaId) {
        this.cubaId = cubaId;
    }
}
