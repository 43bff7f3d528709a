/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A box that scrolls its content. */
public interface ScrollBoxLayout extends Component.OrderedContainer, Layout, Layout.Spacing, Layout.Margin,
        Component.BelongToFrame, Component.HasCaption, Component.HasIcon, ComponentContainer, HasOrientation {

    String NAME = "scrollBox";

    enum ScrollBarPolicy {
        VERTICAL, HORIZONTAL, BOTH, NONE
    }

    void setScrollBarPolicy(ScrollBarPolicy scrollBarPolicy);
}
