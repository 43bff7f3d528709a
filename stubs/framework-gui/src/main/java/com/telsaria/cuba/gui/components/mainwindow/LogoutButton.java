/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.mainwindow;

import com.telsaria.cuba.gui.components.Component;

/** The main window's button that ends the user session. */
public interface LogoutButton extends Component, Component.BelongToFrame, Component.HasCaption, Component.HasIcon {

    String NAME = "logoutButton";
}
