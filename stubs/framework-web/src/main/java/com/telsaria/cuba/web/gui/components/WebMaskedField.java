/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

/** A text field for values typed to a mask. */
public class WebMaskedField<V> extends WebTextField<V> {
}
