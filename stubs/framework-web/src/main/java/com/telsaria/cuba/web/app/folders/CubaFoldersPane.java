/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.app.folders;

import com.vaadin.ui.VerticalLayout;

/** The Vaadin pane of application and search folders. */
public class CubaFoldersPane extends VerticalLayout {

    public CubaFoldersPane() {
        setMargin(false);
        setSpacing(false);
        setPrimaryStyleName("c-folders-pane");
    }
}
