/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A layout that lays its children out in a row or a column. */
public interface BoxLayout extends Component.OrderedContainer, Layout, Layout.Spacing, Layout.Margin,
        Component.BelongToFrame, Component.HasCaption, Component.HasIcon, Component.HasXmlDescriptor,
        LayoutClickNotifier, ComponentContainer, ExpandingLayout {

    String VBOX = "vbox";
    String HBOX = "hbox";

    void expand(Component component, String height, String width);

    void expand(Component component);

    boolean isExpanded(Component component);
}
