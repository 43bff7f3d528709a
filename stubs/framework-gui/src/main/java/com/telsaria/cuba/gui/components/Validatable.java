/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A component that can check its value. */
public interface Validatable {

    boolean isValid();

    void validate() throws ValidationException;
}
