/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.mainwindow;

import com.telsaria.cuba.gui.components.Component;

/** Shows the session user and the users they substitute. */
public interface UserIndicator extends Component, Component.BelongToFrame {

    String NAME = "userIndicator";

    void refreshUserSubstitutions();
}
