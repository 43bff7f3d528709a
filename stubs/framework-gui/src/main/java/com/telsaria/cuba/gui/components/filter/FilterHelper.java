/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.AbstractSearchFolder;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.presentations.Presentations;

/** Client-side helpers of the generic filter. */
public class FilterHelper {

    public static final String NAME = "cuba_FilterHelper";

    /** Whether the lookup offers "no value". */
    public void setLookupNullSelectionAllowed(LookupField lookupField, boolean value) {
        lookupField.setNullOptionVisible(value);
    }

    /** Row tooltips with where the search term was found: the stand-in's tables draw no tooltips. */
    public void initTableFtsTooltips(ListComponent listComponent, MetaClass metaClass, String searchTerm) {
    }

    /** Asks for the new folder's name and the like, then runs the commit handler: without a dialog, at once. */
    public void openFolderEditWindow(boolean isAppFolder, AbstractSearchFolder folder, Presentations presentations,
                                     Runnable commitHandler) {
        commitHandler.run();
    }

    /** Shows the folders as saved in the main window's folders pane: the client's own. */
    public void refreshFolders() {
    }
}
