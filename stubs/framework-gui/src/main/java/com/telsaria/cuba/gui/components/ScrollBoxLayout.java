/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A box that scrolls its content. */
public interface ScrollBoxLayout extends Component.OrderedContainer, Layout, Layout.Spacing, Layout.Margin,
        Component.BelongToFrame, Component.HasCaption, Component.HasIcon, ComponentContainer {

    String NAME = "scrollBox";

    Orientation getOrientation();

    void setOrientation(Orientation orientation);

    enum Orientation {
        VERTICAL, HORIZONTAL
    }

    enum ScrollBarPolicy {
        VERTICAL, HORIZONTAL, BOTH, NONE
    }

    ScrollBarPolicy getScrollBarPolicy();

    void setScrollBarPolicy(ScrollBarPolicy scrollBarPolicy);
}
