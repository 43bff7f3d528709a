/*
 * Adds to the workflow windows helper a switch for the close control of the last window in the
 * current Vaadin UI's window collection.
 */
package com.telsaria.thesis.web.util;

import com.google.common.collect.Iterables;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.workflow.gui.util.WfWindowsHelper;

import java.util.Collection;

public class ThesisWindowsHelper extends WfWindowsHelper {

    public static void setTopmostDialogWindowClosable(boolean closable) {
        Collection<com.vaadin.ui.Window> windows = AppUI.getCurrent().getUI().getWindows();
        // With a null default, getLast returns null instead of throwing when the UI has no
        // sub-windows, so the call does nothing then.
        com.vaadin.ui.Window optionsDialogWindow = Iterables.getLast(windows, null);
        if (optionsDialogWindow != null) {
            optionsDialogWindow.setClosable(closable);
        }
    }
}
