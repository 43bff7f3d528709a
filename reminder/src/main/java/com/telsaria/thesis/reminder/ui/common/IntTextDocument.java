package com.telsaria.thesis.reminder.ui.common;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text document of a field that takes digits only (a port number).
 */
public class IntTextDocument extends PlainDocument {

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str == null) {
            return;
        }
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c)) {
                return;
            }
        }
        super.insertString(offs, str, a);
    }
}
