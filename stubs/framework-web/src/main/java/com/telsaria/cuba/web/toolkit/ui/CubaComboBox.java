/* Stand-in for the framework's Vaadin web tier (its older widget package), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.toolkit.ui;

/** The combo box of the older widget set: a Vaadin compatibility combo box over an item container. */
public class CubaComboBox extends com.vaadin.v7.ui.ComboBox {
}
