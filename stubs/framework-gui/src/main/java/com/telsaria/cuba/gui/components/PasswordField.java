/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A text field whose text is hidden. */
public interface PasswordField extends TextInputField<String>, TextInputField.MaxLengthLimited {

    String NAME = "passwordField";
}
