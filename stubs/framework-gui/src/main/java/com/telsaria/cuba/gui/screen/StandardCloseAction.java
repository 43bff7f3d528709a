/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.screen;

/** A close action named by an id (the legacy action id), optionally skipping the unsaved-changes check. */
public class StandardCloseAction implements CloseAction {

    private final String actionId;
    private final boolean checkForUnsavedChanges;

    public StandardCloseAction(String actionId) {
        this(actionId, true);
    }

    public StandardCloseAction(String actionId, boolean checkForUnsavedChanges) {
        this.actionId = actionId;
        this.checkForUnsavedChanges = checkForUnsavedChanges;
    }

    public String getActionId() {
        return actionId;
    }

    public boolean isCheckForUnsavedChanges() {
        return checkForUnsavedChanges;
    }

    @Override
    public String toString() {
        return actionId;
    }
}
