/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/** The Vaadin text field of the framework's text fields. */
public class CubaTextField extends com.vaadin.ui.TextField {
}
