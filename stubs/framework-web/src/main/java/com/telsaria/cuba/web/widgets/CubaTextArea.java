/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/** The framework's Vaadin text area. */
public class CubaTextArea extends com.vaadin.ui.TextArea {
}
