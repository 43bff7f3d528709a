/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.mainwindow;

import com.telsaria.cuba.gui.components.Component;

/** The pane of application and search folders of the main window. */
public interface FoldersPane extends Component, Component.BelongToFrame {

    String NAME = "foldersPane";
}
