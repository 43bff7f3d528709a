/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/** The Vaadin combo box of the framework's lookup fields. */
public class CubaComboBox<V> extends com.vaadin.ui.ComboBox<V> {
}
