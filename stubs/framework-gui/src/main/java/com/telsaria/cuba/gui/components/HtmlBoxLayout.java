/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A layout whose children are placed by an HTML template of the theme, each at the location named by its id. */
public interface HtmlBoxLayout extends Component.OrderedContainer, Component.BelongToFrame, ComponentContainer {

    String NAME = "htmlBox";

    String getTemplateName();

    /** The theme's template {@code layouts/<name>.html}. */
    void setTemplateName(String templateName);
}
