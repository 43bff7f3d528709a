/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.mainwindow;

import com.telsaria.cuba.gui.components.Component;

/** The main window's full-text search field. */
public interface FtsField extends Component, Component.BelongToFrame {

    String NAME = "ftsField";
}
