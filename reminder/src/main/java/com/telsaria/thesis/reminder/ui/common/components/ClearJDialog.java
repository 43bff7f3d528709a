/*
 * JDialog whose dispose first removes its child components and clears the root pane's popup menu,
 * then runs the normal JDialog dispose. The constructors only pass the owner, title and modality
 * on to JDialog.
 */
package com.telsaria.thesis.reminder.ui.common.components;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;

public class ClearJDialog extends JDialog {

    public ClearJDialog() {
    }

    public ClearJDialog(Window owner) {
        super(owner);
    }

    public ClearJDialog(Frame owner) {
        super(owner);
    }

    public ClearJDialog(Frame owner, boolean modal) {
        super(owner, modal);
    }

    public ClearJDialog(Dialog owner) {
        super(owner);
    }

    public ClearJDialog(Dialog owner, boolean modal) {
        super(owner, modal);
    }

    public ClearJDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    @Override
    public void dispose() {
        removeAll();
        for (Component component : getComponents()) {
            remove(component);
        }
        // Cleared before super.dispose, so the root pane no longer holds the menu once the window
        // is released.
        rootPane.setComponentPopupMenu(null);

        super.dispose();
    }
}
