/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web;

import com.telsaria.cuba.gui.components.RootWindow;
import com.telsaria.cuba.web.app.mainwindow.AppMainWindow;
import com.telsaria.cuba.web.sys.WebScreens;

/**
 * The legacy application window of a UI: a Vaadin panel with the UI, its application and the window manager it
 * makes ({@link #createWindowManager()}); the main window is the UI's top-level window.
 */
public class AppWindow extends com.vaadin.ui.Panel {

    protected final AppUI ui;
    protected final App app;
    protected WebWindowManager windowManager;

    public AppWindow(AppUI ui) {
        this.ui = ui;
        this.app = ui.getApp();
        this.windowManager = createWindowManager();
    }

    protected WebWindowManager createWindowManager() {
        return new WebScreens(ui);
    }

    public WebWindowManager getWindowManager() {
        return windowManager;
    }

    public AppUI getAppUI() {
        return ui;
    }

    /** The main window shown in the UI (null before the login). */
    public AppMainWindow getMainWindow() {
        RootWindow window = ui.getTopLevelWindow();
        return window instanceof AppMainWindow ? (AppMainWindow) window : null;
    }
}
