/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/** The Vaadin image of the web client's image component (clickable). */
public class CubaImage extends com.vaadin.ui.Image {

    private static final long serialVersionUID = 1L;
}
