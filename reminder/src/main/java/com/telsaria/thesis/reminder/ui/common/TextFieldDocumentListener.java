package com.telsaria.thesis.reminder.ui.common;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Passes every change of a text field's document on to the handler, with the name of the property
 * the field edits.
 */
public class TextFieldDocumentListener implements DocumentListener {

    private final JTextComponent textField;
    private final ChangeHandle handle;
    private final String property;

    public TextFieldDocumentListener(JTextComponent textField, ChangeHandle handle, String property) {
        this.textField = textField;
        this.handle = handle;
        this.property = property;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        handle.valueChange(textField, property);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        handle.valueChange(textField, property);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        handle.valueChange(textField, property);
    }
}
