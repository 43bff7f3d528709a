/*
 * List editor popup that removes the icons from its commit and cancel buttons once the screen is
 * ready.
 */
package com.telsaria.thesis.gui.components.listeditor;

import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.listeditor.ListEditorPopupWindow;

public class TsListEditorPopupWindow extends ListEditorPopupWindow {

    @Override
    public void ready() {
        // The parent must finish first so the buttons exist; a missing button is just skipped.
        super.ready();
        Button commit =
                (Button) ComponentsHelper.getComponent(this, "commitBtn");
        Button cancel =
                (Button) ComponentsHelper.getComponent(this, "cancelBtn");
        if (commit != null)
            commit.setIcon(null);
        if (cancel != null)
            cancel.setIcon(null);
    }
}
