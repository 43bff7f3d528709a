/*
 * Supplies a ThesisFoldersPane as the underlying widget that this WebFoldersPane subclass builds
 * through createComponent.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.web.app.folders.CubaFoldersPane;
import com.telsaria.cuba.web.gui.components.mainwindow.WebFoldersPane;
import com.telsaria.thesis.web.app.folder.ThesisFoldersPane;

public class ThesisWebFoldersPane extends WebFoldersPane {

    protected CubaFoldersPane createComponent() {
        return new ThesisFoldersPane();
    }
}
