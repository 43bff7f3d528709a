/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.toolkit.ui;

/** The framework's Vaadin button under its older package name; the button of the web components extends it. */
public class CubaButton extends com.vaadin.ui.Button {

    public CubaButton() {
    }

    public CubaButton(String caption) {
        super(caption);
    }
}
