/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A captioned box that may be collapsed. */
public interface GroupBoxLayout extends Component.OrderedContainer, Layout, Layout.Spacing,
        Component.BelongToFrame, Component.HasCaption, Component.HasIcon, ComponentContainer, HasOrientation {

    String NAME = "groupBox";

    boolean isExpanded();

    void setExpanded(boolean expanded);

    boolean isCollapsable();

    void setCollapsable(boolean collapsable);

    /** Gives the component the rest of the box's space. */
    void expand(Component component);
}
