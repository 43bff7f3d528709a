/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components.mainwindow;

import com.telsaria.cuba.gui.screen.FrameOwner;

/** Opens the full-text search results for a text (bean "cuba_FtsSearchLauncher"). */
public interface FtsSearchLauncher {

    String NAME = "cuba_FtsSearchLauncher";

    void search(FrameOwner origin, String searchTerm);
}
