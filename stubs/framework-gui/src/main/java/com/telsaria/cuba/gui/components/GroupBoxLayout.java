/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A captioned box that may be collapsed. */
public interface GroupBoxLayout extends Component.OrderedContainer, Layout, Layout.Spacing,
        Component.BelongToFrame, Component.HasCaption, Component.HasIcon, ComponentContainer {

    String NAME = "groupBox";

    boolean isExpanded();

    void setExpanded(boolean expanded);

    boolean isCollapsable();

    void setCollapsable(boolean collapsable);

    void setOrientation(Orientation orientation);

    Orientation getOrientation();

    enum Orientation {
        VERTICAL, HORIZONTAL
    }
}
