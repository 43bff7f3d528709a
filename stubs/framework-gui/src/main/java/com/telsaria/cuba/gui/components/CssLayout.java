/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A layout positioned by style sheets. */
public interface CssLayout extends Component.OrderedContainer, Component.BelongToFrame, Component.HasCaption,
        Component.HasIcon, LayoutClickNotifier, ComponentContainer {

    String NAME = "cssLayout";
}
