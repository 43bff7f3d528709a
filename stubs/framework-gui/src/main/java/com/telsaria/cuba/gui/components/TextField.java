/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A one-line text field. */
public interface TextField<V> extends TextInputField<V>, TextInputField.MaxLengthLimited, TextInputField.TrimSupported,
        TextInputField.CaseConversionSupported {

    String NAME = "textField";

    Formatter getFormatter();

    void setFormatter(Formatter formatter);

    Class getDatatype();

    void setDatatype(Class datatype);

    String getRawValue();

    /** The datatype of the value, given as the chile datatype. */
    default void setDatatype(com.telsaria.chile.core.datatypes.Datatype<?> datatype) {
        setDatatype(datatype == null ? null : datatype.getJavaClass());
    }
}
