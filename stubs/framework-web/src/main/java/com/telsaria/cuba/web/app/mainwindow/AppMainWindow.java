/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.app.mainwindow;

import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.RootWindow;
import com.telsaria.cuba.gui.components.SplitPanel;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.mainwindow.AppWorkArea;
import com.telsaria.cuba.gui.components.mainwindow.FoldersPane;
import com.telsaria.cuba.gui.components.mainwindow.UserIndicator;

import javax.inject.Inject;

/**
 * The main window (screen "mainWindow", the UI's top-level window after login): its work area, where the
 * screens open, the user indicator, the folders pane in its split panel and the logo image, all found in
 * its layout by their ids.
 */
public class AppMainWindow extends AbstractWindow implements Window.HasWorkArea, RootWindow {

    @Inject
    protected AppWorkArea workArea;

    @Inject
    protected UserIndicator userIndicator;

    @Inject
    protected FoldersPane foldersPane;

    @Inject
    protected SplitPanel foldersSplit;

    @Inject
    protected Component logoImage;

    @Override
    public AppWorkArea getWorkArea() {
        return workArea;
    }

    public UserIndicator getUserIndicator() {
        return userIndicator;
    }
}
