/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A row of buttons (usually of a table's actions). */
public interface ButtonsPanel extends Component.OrderedContainer, Component.BelongToFrame, Component.HasCaption,
        Component.HasIcon, Layout.Spacing, ComponentContainer {

    String NAME = "buttonsPanel";
}
