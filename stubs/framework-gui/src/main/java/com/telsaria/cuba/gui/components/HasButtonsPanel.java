/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A component with a panel of buttons. */
public interface HasButtonsPanel {

    ButtonsPanel getButtonsPanel();

    void setButtonsPanel(ButtonsPanel panel);
}
