/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web;

import com.telsaria.cuba.gui.Dialogs;
import com.telsaria.cuba.gui.Notifications;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.sys.TestIdManager;
import com.telsaria.cuba.web.sys.WebScreens;

import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.UI;

/** The Vaadin UI of the web client: it holds the App, the window manager and the top-level window. */
public class AppUI extends UI {

    public static final String NAME = "cuba_AppUI";

    protected App app;
    protected WebScreens screens;
    protected Window.TopLevelWindow topLevelWindow;
    protected final TestIdManager testIdManager = new TestIdManager();
    protected boolean testMode;

    public static AppUI getCurrent() {
        return (AppUI) UI.getCurrent();
    }

    @Override
    protected void init(VaadinRequest request) {
        if (app == null) {
            app = App.isBound() ? App.getInstance() : null;
        }
        if (app != null) {
            app.createTopLevelWindow(this);
        }
    }

    public App getApp() {
        return app;
    }

    public WebScreens getScreens() {
        if (screens == null) {
            screens = new WebScreens(this);
        }
        return screens;
    }

    public void setScreens(WebScreens screens) {
        this.screens = screens;
    }

    public Window.TopLevelWindow getTopLevelWindow() {
        return topLevelWindow;
    }

    public TestIdManager getTestIdManager() {
        return testIdManager;
    }

    public boolean isTestMode() {
        return testMode;
    }

    /** Opens pages in the browser (target "_blank" unless the params name another). */
    public WebBrowserTools getWebBrowserTools() {
        return (url, params) -> getPage().open(url,
                params != null && params.get("target") != null ? params.get("target").toString() : "_blank");
    }

    public Notifications getNotifications() {
        return com.telsaria.cuba.core.global.AppBeans.get(Notifications.NAME);
    }

    public Dialogs getDialogs() {
        return com.telsaria.cuba.core.global.AppBeans.get(Dialogs.NAME);
    }
}
