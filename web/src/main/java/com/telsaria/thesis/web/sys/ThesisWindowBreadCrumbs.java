/*
 * Renders the window breadcrumb trail. Every window except the last becomes a link button followed
 * by an HTML arrow label, and the last window appears as plain text. update rebuilds both the
 * layout and btn2win from windows on each call.
 */
package com.telsaria.thesis.web.sys;

import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.gui.components.mainwindow.WebAppWorkArea;
import com.telsaria.cuba.web.sys.WindowBreadCrumbs;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;

import java.util.Iterator;

public class ThesisWindowBreadCrumbs extends WindowBreadCrumbs {

    public ThesisWindowBreadCrumbs(WebAppWorkArea workArea) {
        super(workArea);

        // Margins go on top and bottom only, in Vaadin's top, right, bottom, left order, and the
        // parent's logo area is dropped.
        setMargin(new MarginInfo(true, false, true, false));
        removeComponent(logoLayout);
    }

    @Override
    public void update() {
        linksLayout.removeAllComponents();
        // Both are cleared first so that buttons from an earlier call do not remain.
        btn2win.clear();

        boolean isTestMode = AppUI.getCurrent().isTestMode();

        int i = 0;
        Label lastSeparator = null;
        for (Iterator<Window> it = windows.iterator(); it.hasNext();) {
            Window window = it.next();
            Button button = new Button(window.getCaption().trim(), new BtnClickListener());
            button.setStyleName("link");
            button.addStyleName("breadcrumb-part-" + String.valueOf(i));
            // A tab index of -1 keeps the links out of the keyboard tab order.
            button.setTabIndex(-1);
            if (isTestMode) {
                button.setId("breadCrubms_Button_" + window.getId());
            }
            // The last window's button is mapped too but never added to the layout; a label with
            // its untrimmed caption is shown instead.
            btn2win.put(button, window);
            if (it.hasNext()) {
                linksLayout.addComponent(button);
                Label separatorLab = new Label("&nbsp;&gt;&nbsp;");
                separatorLab.setContentMode(ContentMode.HTML);
                separatorLab.addStyleName("breadcrumbs-separator");
                separatorLab.addStyleName("separator-" + String.valueOf(i));
                lastSeparator = separatorLab;
                linksLayout.addComponent(separatorLab);
            } else {
                linksLayout.addComponent(new Label(window.getCaption()));
            }
            i++;
        }
        // With three windows the layout reads link, separator-0, link, separator-1, label, and
        // separator-1 gets the last style.
        if (lastSeparator != null) {
            lastSeparator.addStyleName("last");
        }
    }
}
