/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** Sets DOM attributes (inline CSS) of a component's element in the browser. */
public interface HtmlAttributes {

    String NAME = "cuba_HtmlAttributes";

    /** Appends the CSS declarations to the element's inline style. */
    void applyCss(Component component, String css);
}
