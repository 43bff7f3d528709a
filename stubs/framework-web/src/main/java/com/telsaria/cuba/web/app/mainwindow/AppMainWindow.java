/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.app.mainwindow;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.WindowManager.OpenType;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.RootWindow;
import com.telsaria.cuba.gui.components.SplitPanel;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.mainwindow.AppWorkArea;
import com.telsaria.cuba.gui.components.mainwindow.FoldersPane;
import com.telsaria.cuba.gui.components.mainwindow.UserIndicator;
import com.telsaria.cuba.gui.config.MenuConfig;
import com.telsaria.cuba.gui.config.MenuItem;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.gui.components.mainwindow.WebAppMenu;

import java.util.Map;

import javax.inject.Inject;

/**
 * The main window (screen "mainWindow", the UI's top-level window after login): its work area, where the
 * screens open, the user indicator, the folders pane in its split panel and the logo image, all found in
 * its layout by their ids. Its "appMenu" is filled from the menu config: an item shows when its screen is
 * registered and opens it in a new tab; a menu shows when it has an item to show.
 */
public class AppMainWindow extends AbstractWindow implements Window.HasWorkArea, RootWindow {

    @Inject
    protected AppWorkArea workArea;

    @Inject
    protected UserIndicator userIndicator;

    @Inject
    protected FoldersPane foldersPane;

    @Inject
    protected SplitPanel foldersSplit;

    @Inject
    protected Component logoImage;

    @Override
    public AppWorkArea getWorkArea() {
        return workArea;
    }

    public UserIndicator getUserIndicator() {
        return userIndicator;
    }

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        if (userIndicator != null) {
            userIndicator.refreshUserSubstitutions();
        }
        Component appMenu = getComponent("appMenu");
        if (appMenu instanceof WebAppMenu) {
            WebAppMenu menu = (WebAppMenu) appMenu;
            for (MenuItem item : AppBeans.<MenuConfig>get(MenuConfig.NAME).getRootItems()) {
                WebAppMenu.MenuItem menuItem = createMenuItem(menu, item);
                if (menuItem != null) {
                    menu.addMenuItem(menuItem);
                }
            }
        }
    }

    /** The menu's item of the config item, with its children; null when it has nothing to show or the user may not open it. */
    protected WebAppMenu.MenuItem createMenuItem(WebAppMenu menu, MenuItem item) {
        String caption = MenuConfig.getMenuItemCaption(item.getId());
        if (item.isMenu()) {
            WebAppMenu.MenuItem menuItem = menu.createMenuItem(item.getId(), caption, null, null);
            for (MenuItem child : item.getChildren()) {
                WebAppMenu.MenuItem childItem = createMenuItem(menu, child);
                if (childItem != null) {
                    menuItem.addChildItem(childItem);
                }
            }
            return menuItem.getChildren().isEmpty() ? null : menuItem;
        }
        WindowConfig windowConfig = AppBeans.get(WindowConfig.NAME);
        if (!windowConfig.hasWindow(item.getScreen())
                || !AppBeans.<com.telsaria.cuba.core.global.Security>get(com.telsaria.cuba.core.global.Security.NAME).isScreenPermitted(item.getScreen())) {
            // a screen not registered, or one the user may not open
            return null;
        }
        return menu.createMenuItem(item.getId(), caption, null, selected -> App.getInstance().getWindowManager()
                .openWindow(windowConfig.getWindowInfo(item.getScreen()), OpenType.NEW_TAB));
    }
}
