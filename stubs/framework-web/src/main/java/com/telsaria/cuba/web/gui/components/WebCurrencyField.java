/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

/** A text field for an amount of money. */
public class WebCurrencyField<V extends Number> extends WebTextField<V> {
}
