/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.TextField;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/** A time of day typed as text ("HH:mm", or "HH:mm:ss" with seconds) in a Vaadin text field. */
public class CubaTimeField extends CustomField<LocalTime> {

    protected final TextField textField = new TextField();
    protected LocalTime value;
    protected boolean showSeconds;

    public CubaTimeField() {
        textField.addValueChangeListener(e -> {
            if (e.isUserOriginated()) {
                LocalTime oldValue = value;
                value = parse(e.getValue());
                fireEvent(new ValueChangeEvent<>(this, oldValue, true));
            }
        });
    }

    public void setShowSeconds(boolean showSeconds) {
        this.showSeconds = showSeconds;
        doSetValue(value);
    }

    protected DateTimeFormatter formatter() {
        return DateTimeFormatter.ofPattern(showSeconds ? "HH:mm:ss" : "HH:mm");
    }

    protected LocalTime parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return LocalTime.parse(text.trim(), formatter());
        } catch (DateTimeParseException e) {
            return value;
        }
    }

    /** A read-only time field takes no typed time. */
    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        textField.setReadOnly(readOnly);
    }

    @Override
    protected Component initContent() {
        return textField;
    }

    @Override
    public LocalTime getValue() {
        return value;
    }

    @Override
    protected void doSetValue(LocalTime value) {
        this.value = value;
        textField.setValue(value == null ? "" : formatter().format(value));
    }
}
