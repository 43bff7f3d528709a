/*
 * Main web application window that installs ThesisWebWindowManagerImpl as its window manager and
 * gives other screens entry points for creating tasks, contracts and simple documents, opening
 * settings and handling back navigation. Most public methods cast getMainWindow() to
 * ThesisAppMainWindow and delegate to it for logout listeners, the folder panel, notifications,
 * card deadlines, folders and calendar events, so they assume that main window type. Creating a
 * document takes two steps: a creator window comes first, and only a close with "windowCommit"
 * opens the document editor in a new tab.
 */
package com.telsaria.thesis.web;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.KeyCombination;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.mainwindow.AppWorkArea;
import com.telsaria.cuba.gui.config.MenuConfig;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.AppWindow;
import com.telsaria.cuba.web.WebWindowManager;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.gui.components.NotificationPanelComponent;
import com.telsaria.thesis.gui.components.ThesisLogoutButton;
import com.telsaria.thesis.web.app.mainwindow.ThesisAppMainWindow;
import com.telsaria.thesis.web.gui.components.ThesisWebUserIndicator;
import com.telsaria.thesis.web.ui.common.DocCreatorWindow;
import com.telsaria.thesis.web.ui.common.avatar.AvatarTools;
import com.telsaria.thesis.web.ui.tools.DocumentTools;
import com.vaadin.event.Action;
import com.vaadin.event.ActionManager;
import com.vaadin.event.ShortcutListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class DocflowAppWindow extends AppWindow {

    /**
     * Beans are looked up from AppBeans once, when the window instance is built.
     */
    protected DataService dataService = AppBeans.get(DataService.class);
    protected WindowConfig windowConfig = AppBeans.get(WindowConfig.class);

    public DocflowAppWindow(AppUI ui) {
        super(ui);
    }

    @Override
    protected WebWindowManager createWindowManager() {
        // getWindowManager, hideFolderPanel and showFolderPanel cast the manager back to
        // ThesisWebWindowManagerImpl, so those casts rely on this override.
        return new ThesisWebWindowManagerImpl(app, this);
    }

    @Override
    public ThesisWebWindowManagerImpl getWindowManager() {
        return (ThesisWebWindowManagerImpl) super.getWindowManager();
    }

    @SuppressWarnings("unused")
    protected void newTask() {
        // Opens the task editor in a new tab on a new, unsaved Task created through Metadata.
        String screenId = "tm$Task.edit";
        WindowInfo windowInfo = windowConfig.getWindowInfo(screenId);
        windowManager.openEditor(windowInfo,
                AppBeans.get(Metadata.class).create(Task.class),
                WindowManager.OpenType.NEW_TAB);
    }

    /**
     * The params tell DocumentTools which document type to create and that it is not in template
     * mode. The close listener is attached to the returned creator after creation.
     */
    protected void newContract() {
        Map<String, Object> params = new HashMap<>();
        params.put("docType", "df$Contract");
        params.put("inTemplates", false);

        final DocCreatorWindow docCreator = AppBeans.get(DocumentTools.class).createDocEditorOrDocCreator(params);
        docCreator.addListener(new Window.CloseListener() {
            @Override
            public void windowClosed(String actionId) {
                // Any other close action opens nothing. The editor receives justCreated and the
                // template the creator started from.
                if ("windowCommit".equals(actionId)) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("justCreated", true);
                    params.put("initialTemplate", docCreator.getInitialTemplate());
                    windowManager.openEditor(windowConfig.getWindowInfo("df$Contract.edit"),
                            (Entity) docCreator.getDocument(),
                            WindowManager.OpenType.NEW_TAB,
                            params);
                }
            }
        });
    }

    /**
     * Same flow as newContract, but for df$SimpleDoc and its editor screen.
     */
    protected void newDocument() {
        Map<String, Object> params = new HashMap<>();
        params.put("docType", "df$SimpleDoc");
        params.put("inTemplates", false);

        final DocCreatorWindow creator = AppBeans.get(DocumentTools.class).createDocEditorOrDocCreator(params);
        creator.addListener(new Window.CloseListener() {
            @Override
            public void windowClosed(String actionId) {
                if ("windowCommit".equals(actionId)) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("justCreated", true);
                    params.put("initialTemplate", creator.getInitialTemplate());
                    windowManager.openEditor(windowConfig.getWindowInfo("df$SimpleDoc.edit"),
                            (Entity) creator.getDocument(),
                            WindowManager.OpenType.NEW_TAB,
                            params);
                }
            }
        });
    }

    public void addLogoutListener(ThesisLogoutButton.BeforeLogoutUiListener listener) {
        ((ThesisAppMainWindow) getMainWindow()).addLogoutListener(listener);
    }

    public void removeLogoutListener(ThesisLogoutButton.BeforeLogoutUiListener listener) {
        ((ThesisAppMainWindow) getMainWindow()).removeLogoutListener(listener);
    }

    /**
     * The window is recorded in the window manager as a tab with hidden folders before the panel
     * is hidden. showFolderPanel undoes both steps in the same order.
     */
    public void hideFolderPanel(Window window) {
        ((ThesisWebWindowManagerImpl) windowManager).addTabsWithHiddenFolders(window);
        ((ThesisAppMainWindow) getMainWindow()).hideFolderPanelComponent();
    }

    public void showFolderPanel(Window window) {
        ((ThesisWebWindowManagerImpl) windowManager).removeTabsWithHiddenFolders(window);
        ((ThesisAppMainWindow) getMainWindow()).showFolderPanelComponent();
    }

    protected void openSettings() {
        // The menu caption is passed as the "CAPTION" parameter and is also set on the opened
        // window.
        Window settingsWindow = windowManager.openWindow(
                windowConfig.getWindowInfo("tm$Settings"),
                WindowManager.OpenType.NEW_TAB,
                Collections.<String, Object>singletonMap("CAPTION", MenuConfig.getMenuItemCaption("settings")));
        settingsWindow.setCaption(MenuConfig.getMenuItemCaption("settings"));
    }

    /**
     * ui.getWindows() gives the Vaadin sub-windows. Reversing the list puts the last-listed one
     * first, and only that one is handled.
     */
    public void onHistoryBackPerformed() {
        Collection<com.vaadin.ui.Window> children = ui.getWindows();
        ArrayList<com.vaadin.ui.Window> windowList = new ArrayList<>(children);
        Collections.reverse(windowList);
        Iterator iterator = windowList.iterator();

        // close the topmost dialog window if any, otherwise emulate pressing Escape
        if (iterator.hasNext()) {
            com.vaadin.ui.Window window = (com.vaadin.ui.Window) iterator.next();

            boolean windowExists = false;
            // Every open GUI window whose composition is that sub-window's content is closed with
            // the "close" action id and the force flag true. If none matches, the sub-window is
            // removed from the UI directly.
            for (Window w : windowManager.getOpenWindows()) {
                if (window.getContent().equals(WebComponentsHelper.getComposition(w))) {
                    windowExists = true;
                    w.close("close", true);
                }
            }

            if (!windowExists) {
                ui.removeWindow(window);
            }
        } else {
            // With no sub-windows, every ShortcutListener bound to the Escape key code in this
            // window's action manager is invoked, as if Escape were pressed.
            ActionManager manager = getActionManager();
            List<Action> vActionList = Arrays.asList(manager.getActions(null, null));
            for (Action nextAction : vActionList) {
                if (nextAction instanceof ShortcutListener
                        && ((ShortcutListener) nextAction).getKeyCode() == KeyCombination.Key.ESCAPE.getCode()) {
                    ((ShortcutListener) nextAction).handleAction(this, null);
                }
            }
        }
    }

    public void refreshNotifications() {
        NotificationPanelComponent notifications = ((ThesisAppMainWindow) getMainWindow()).getNotificationPanel();
        notifications.updateNotificationRange();
    }

    public void refreshCardDeadlines() {
        ((ThesisAppMainWindow) getMainWindow()).reloadCardDeadlineComponent();
    }

    public void reloadAppFolders() {
        reloadAppFolders(null);
    }

    /**
     * The no-argument overload passes null here, and the main window receives it unchanged.
     */
    public void reloadAppFolders(@Nullable List items) {
        ((ThesisAppMainWindow) getMainWindow()).reloadFoldersPane(items);
    }

    public void reloadCalendarEvents() {
        ((ThesisAppMainWindow) getMainWindow()).reloadCalendarEvents();
    }

    /**
     * Without a work area the window counts as not tabbed.
     */
    public boolean isTabbedMode() {
        final AppWorkArea workArea = getMainWindow().getWorkArea();
        if (workArea != null) {
            return AppWorkArea.Mode.TABBED.equals(workArea.getMode());
        } else {
            return false;
        }
    }

    /**
     * Nothing happens without a user indicator. Otherwise the avatar cache is cleared before the
     * indicator refreshes its avatar.
     */
    public void refreshUserAvatar() {
        final ThesisWebUserIndicator userIndicator = (ThesisWebUserIndicator) getMainWindow().getUserIndicator();
        if (userIndicator != null) {
            AvatarTools avatarTools = AppBeans.get(AvatarTools.class);
            avatarTools.invalidateAvatarCache();
            userIndicator.refreshUserAvatar();
        }
    }

    public boolean needRefreshUserIndicator(User user) {
        final ThesisWebUserIndicator userIndicator = (ThesisWebUserIndicator) getMainWindow().getUserIndicator();
        // Returns false when there is no user indicator; otherwise the indicator decides for the
        // given user.
        return userIndicator != null && userIndicator.needRefreshUserIndicator(user);
    }
}
