/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components.mainwindow;

import com.telsaria.cuba.gui.components.mainwindow.FoldersPane;
import com.telsaria.cuba.web.app.folders.CubaFoldersPane;
import com.telsaria.cuba.web.gui.components.WebAbstractComponent;

/** The folders pane of the main window over the Vaadin folders pane. */
public class WebFoldersPane extends WebAbstractComponent<CubaFoldersPane> implements FoldersPane {

    public WebFoldersPane() {
        component = createComponent();
    }

    protected CubaFoldersPane createComponent() {
        return new CubaFoldersPane();
    }
}
