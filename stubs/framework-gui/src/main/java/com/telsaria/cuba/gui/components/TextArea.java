/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A multi-line text field. */
public interface TextArea<V> extends TextInputField<V>, TextInputField.MaxLengthLimited, TextInputField.TrimSupported,
        TextInputField.CaseConversionSupported {

    String NAME = "textArea";

    int getRows();

    void setRows(int rows);

    int getColumns();

    void setColumns(int columns);

    boolean isWordWrap();

    void setWordWrap(boolean wordWrap);

    /** The text as shown in the field, unconverted. */
    default String getRawValue() {
        Object value = getValue();
        return value == null ? "" : value.toString();
    }
}
