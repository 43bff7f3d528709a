/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/** The Vaadin search picker: a combo box filtered by the typed text, and the action buttons beside it. */
public class CubaSearchSelectPickerField<T> extends CubaLookupPickerField<T> {
}
