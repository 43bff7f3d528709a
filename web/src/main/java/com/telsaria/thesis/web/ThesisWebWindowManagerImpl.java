/*
 * Extends the web screen manager with tab-aware reopening of editors, uniform option-dialog
 * buttons, closing of every open window, and screen controllers that run as plain parameter
 * consumers instead of opening a screen. Both editor-opening paths choose between the current tab
 * and a new tab from the work area mode. In single mode they reuse it whenever a window is still
 * open; in tabbed mode they reuse it when the selected tab matches a reference tab. Closing a tab
 * goes through ThesisTabCloseTask, which flags every window in the tab with CLOSE_TAB_PARAM before
 * asking the top screen to close, and clears the flags if the close is refused. Each opened screen
 * is also passed to every applicable ScreenOpenedEventHandler bean.
 */
package com.telsaria.thesis.web;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.CloseOriginType;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.mainwindow.AppWorkArea;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.screen.FrameOwner;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.gui.screen.event.ScreenOpenedEvent;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.actions.ChangeSubstUserAction;
import com.telsaria.cuba.web.actions.DoNotChangeSubstUserAction;
import com.telsaria.cuba.web.gui.components.mainwindow.WebAppWorkArea;
import com.telsaria.cuba.web.sys.TabWindowContainer;
import com.telsaria.cuba.web.sys.WebScreens;
import com.telsaria.cuba.web.sys.WindowBreadCrumbs;
import com.telsaria.cuba.web.widgets.HasTabSheetBehaviour;
import com.telsaria.thesis.gui.ThesisWebWindowManager;
import com.telsaria.thesis.web.app.screen.ScreenOpenedEventHandler;
import com.telsaria.thesis.web.gui.components.ThesisWebAppWorkArea;
import com.telsaria.thesis.web.sys.TabCloseSpecificScreen;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.springframework.context.event.EventListener;

/**
 * Extension of WebScreens that introduces the following features:
 * <ul>
 * <li>Allow to open dependent editor at the current tab, when the current tab is the active one
 * <li>Close all opened windows with saving
 */
public class ThesisWebWindowManagerImpl extends WebScreens implements ThesisWebWindowManager {

    /**
     * Key set to true in each window's context parameters while its tab is being closed, so code
     * that reads those parameters can tell the close was started from the tab.
     */
    public static final String CLOSE_TAB_PARAM = "closeTab";

    public ThesisWebWindowManagerImpl(AppUI ui) {
        super(ui);
    }

    /** The window manager of an application window (legacy): the screens of its UI. */
    public ThesisWebWindowManagerImpl(com.telsaria.cuba.web.App app, com.telsaria.cuba.web.AppWindow appWindow) {
        this(appWindow.getAppUI());
    }

    /**
     * Casts the UI's application to DocflowApp; any other application type makes this throw
     * ClassCastException.
     */
    private DocflowApp getApp() {
        return (DocflowApp) ui.getApp();
    }

    /**
     * The items, possibly null, go straight to the main window's folder pane reload.
     */
    public void reloadAppFolders(@Nullable List items) {
        getApp().getMainWindow().reloadFoldersPane(items);
    }

    /**
     * Opens the editor in the current tab only when that tab still qualifies as described below;
     * otherwise it falls back to a new tab.
     */
    public void openEditorAtSameTab(WindowInfo windowInfo, Entity item,
                                    Map<String, Object> params) {
        OpenType openType = OpenType.NEW_TAB;
        WebAppWorkArea workArea = getConfiguredWorkArea();
        switch (workArea.getMode()) {
            case SINGLE:
                Collection<Window> windows = getOpenWindows();
                // Single mode shows one window stack, so any open window means the editor goes
                // into it in place; with none open it opens as a new tab.
                if (windows.size() > 0) {
                    openType = OpenType.THIS_TAB;
                }
                break;
            case TABBED:
                // The tab recorded by the application, compared by identity with the tab now
                // selected; a null on either side keeps NEW_TAB.
                Object beforeCloseTab = DocflowApp.getInstance().getLastTab();

                HasTabSheetBehaviour afterCloseMainTabsheet = workArea.getTabbedWindowContainer();
                Component afterCloseTab = null;
                if (afterCloseMainTabsheet != null) {
                    afterCloseTab = afterCloseMainTabsheet.getTabSheetBehaviour().getSelectedTab();
                }

                if (afterCloseTab != null && afterCloseTab == beforeCloseTab) {
                    openType = OpenType.THIS_TAB;
                }

                break;
            default:
        }

        // The recorded tab is cleared on every call, after the decision, so a later call cannot
        // match against the same value again.
        getApp().setLastTab(null);
        openEditor(windowInfo, item, openType, params);
    }

    @Override
    public Window reopen(AbstractEditor window, Map<String, Object> parameters) {
        return reopen(window, parameters, "reopening");
    }

    public Window reopen(AbstractEditor window, Map<String, Object> parameters, String closeActionId) {
        return reopen(window, parameters, closeActionId, window.getItem());
    }

    /**
     * Force-closes the editor with the given close action id and opens the same screen again for
     * the given entity. For example, if the editor sat over a list in one tab and the same tab is
     * still selected after the close, it reopens with THIS_TAB. If closing changes the selected
     * tab, for instance because the tab itself went away, it opens in a new tab.
     */
    public Window reopen(AbstractEditor window, Map<String, Object> parameters, String closeActionId, Entity entity) {
        OpenType openType = OpenType.NEW_TAB;
        ThesisWebAppWorkArea workArea = (ThesisWebAppWorkArea) getConfiguredWorkArea();
        // While the work area shows windows, state switching is disabled so the close-then-open
        // sequence runs without a switch in between; the finally block re-enables switching on
        // every exit, including when opening throws.
        if (workArea.getState().equals(AppWorkArea.State.WINDOW_CONTAINER)) {
            workArea.setDisableWorkAreaStateSwitch(true);
        }
        try {
            switch (workArea.getMode()) {
                case SINGLE:
                    // After this forced close, any remaining window means the editor is reopened
                    // into the same single stack.
                    closeIfOpened(window, closeActionId, true);
                    if (getOpenWindows().size() > 0) {
                        openType = OpenType.THIS_TAB;
                    }

                    break;
                case TABBED:
                    // The selection is read before and after closing and the two tabs are compared
                    // by identity.
                    HasTabSheetBehaviour beforeCloseMainTabsheet = workArea.getTabbedWindowContainer();
                    Component beforeCloseTab = null;
                    if (beforeCloseMainTabsheet != null) {
                        beforeCloseTab = beforeCloseMainTabsheet.getTabSheetBehaviour().getSelectedTab();
                    }

                    closeIfOpened(window, closeActionId, true);

                    HasTabSheetBehaviour afterCloseMainTabsheet = workArea.getTabbedWindowContainer();
                    Component afterCloseTab = null;
                    if (afterCloseMainTabsheet != null) {
                        afterCloseTab = afterCloseMainTabsheet.getTabSheetBehaviour().getSelectedTab();
                    }

                    if (afterCloseTab != null && afterCloseTab == beforeCloseTab) {
                        openType = OpenType.THIS_TAB;
                    }

                    break;
                default:
            }
            // The screen is looked up by the old window's id, so the same screen is reopened,
            // showing the passed entity rather than necessarily the old item.
            WindowInfo windowInfo = AppBeans.get(WindowConfig.class).getWindowInfo(window.getId());

            return openEditor(windowInfo, entity, openType, parameters);
        } finally {
            workArea.setDisableWorkAreaStateSwitch(false);
        }
    }

    /**
     * Closes the window only if it is still among the opened screens, so an editor already closed
     * elsewhere is not closed a second time.
     */
    protected void closeIfOpened(AbstractWindow window, String closeActionId, boolean force) {
        if (getOpenedScreens().getAll().contains(window)) {
            window.close(closeActionId, force);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void showOptionDialog(String title, String message, Frame.MessageType messageType, Action[] actions) {
        // Sets each recognised action's icon to an empty string. OK, YES and substitute-user
        // change actions are marked primary. Other DialogAction types and the do-not-change action
        // are marked not primary. Actions of any other class pass through unchanged.
        for (Action action : actions) {
            if (action instanceof DialogAction) {
                if (((DialogAction) action).getType().equals(DialogAction.Type.OK)
                        || ((DialogAction) action).getType().equals(DialogAction.Type.YES)) {
                    action.setIcon("");
                    ((DialogAction) action).setPrimary(true);
                } else {
                    action.setIcon("");
                    ((DialogAction) action).setPrimary(false);
                }
            } else if (action instanceof ChangeSubstUserAction) {
                action.setIcon("");
                ((ChangeSubstUserAction) action).setPrimary(true);
            } else if (action instanceof DoNotChangeSubstUserAction) {
                action.setIcon("");
                ((DoNotChangeSubstUserAction) action).setPrimary(false);
            }
        }
        super.showOptionDialog(title, message, messageType, actions);
    }

    /**
     * In single mode this closes only the top window of the stack, with action id mainMenu, and
     * passes itself as the follow-up. Each completed close therefore starts the next one, until
     * the container is empty or has no breadcrumbs. In tabbed mode, all tabs are closed in one
     * call when any exist.
     */
    public void closeAllWindowsWithSaving() {
        WebAppWorkArea workArea = getConfiguredWorkArea();
        if (workArea.getMode() == AppWorkArea.Mode.SINGLE) {
            VerticalLayout mainLayout = workArea.getSingleWindowContainer();

            if (mainLayout.iterator().hasNext()) {
                WindowBreadCrumbs oldBreadCrumbs = ((TabWindowContainer) getConfiguredWorkArea().getSingleWindowContainer().
                        getWindowContainer()).getBreadCrumbs();
                if (oldBreadCrumbs != null) {
                    Window oldWindow = oldBreadCrumbs.getCurrentWindow();
                    // The repetition happens through this callback, one window per round, not
                    // through a loop here.
                    oldWindow.closeAndRun("mainMenu", this::closeAllWindowsWithSaving);
                }
            }
        } else {
            HasTabSheetBehaviour tabSheet = workArea.getTabbedWindowContainer();
            if (tabSheet != null && tabSheet.getTabSheetBehaviour().getTabComponents().hasNext()) {
                tabSheet.getTabSheetBehaviour().closeAllTabs();
            }
        }
    }


    /**
     * Returns null instead of a window when the controller is a ScreenRunnable, so callers of both
     * overloads must allow for no window being opened.
     */
    @Override
    public Window openWindow(@Nonnull WindowInfo windowInfo, @Nonnull OpenType openType, @Nonnull Map<String, Object> params) {
        if (!executeScreenHandlerRunnable(windowInfo, createParametersMap(windowInfo, params)))
            return super.openWindow(windowInfo, openType, params);
        return null;
    }

    @Override
    public Window openWindow(@Nonnull WindowInfo windowInfo, @Nonnull OpenType openType) {
        // Even without caller parameters, the runnable receives the map built by
        // createParametersMap for this screen.
        if (!executeScreenHandlerRunnable(windowInfo, createParametersMap(windowInfo, Collections.emptyMap())))
            return super.openWindow(windowInfo, openType);
        return null;
    }

    /**
     * Returns true when it ran the controller as a ScreenRunnable and false for ordinary
     * controllers. The class is built through its no-argument constructor and then given the
     * parameters. A failure in construction or in accept is rethrown unchecked, with the class
     * name in the message.
     */
    protected boolean executeScreenHandlerRunnable(WindowInfo windowInfo, Map<String, Object> params) {
        Class<? extends FrameOwner> runnableClass = windowInfo.getControllerClass();
        if (ScreenRunnable.class.isAssignableFrom(runnableClass)) {
            try {
                ScreenRunnable runnable = (ScreenRunnable) ConstructorUtils.invokeConstructor(runnableClass);
                runnable.accept(params);
                return true;
            } catch (Exception e) {
                throw new RuntimeException("Error while executing screen runnable " + runnableClass, e);
            }
        }
        return false;
    }

    @SuppressWarnings("unused")
    @EventListener(ScreenOpenedEvent.class)
    protected void postProcessScreenAfterOpened(ScreenOpenedEvent screenOpenedEvent) {
        // Every ScreenOpenedEventHandler bean is looked up again for each event, and each one that
        // reports itself applicable handles the screen; with none registered, nothing happens.
        Screen screen = screenOpenedEvent.getSource();

        Map<String, ScreenOpenedEventHandler> handlerMap =
                AppBeans.getAll(ScreenOpenedEventHandler.class);
        for (ScreenOpenedEventHandler value : handlerMap.values()) {
            if (value.isApplicable(screenOpenedEvent.getSource())) {
                value.handleScreenOpenedEvent(screen);
            }
        }
    }

    /**
     * Leaves the tab open when the work area marks its top window as not closeable. Otherwise it
     * runs the Thesis close task at once and marks the tab sheet dirty, so its state is sent to
     * the client again.
     */
    protected void handleTabWindowClose(HasTabSheetBehaviour targetTabSheet, Component tabContent) {
        // The tab content is cast to TabWindowContainer; any other component type fails the cast.
        WindowBreadCrumbs tabBreadCrumbs = ((TabWindowContainer) tabContent).getBreadCrumbs();

        WebAppWorkArea workArea = getConfiguredWorkAreaOrNull();
        if (workArea != null && workArea.isNotCloseable(tabBreadCrumbs.getCurrentWindow())) {
            return;
        }

        Runnable closeTask = new ThesisTabCloseTask(tabBreadCrumbs);
        closeTask.run();

        targetTabSheet.markAsDirty();
    }

    /**
     * Controllers implementing this are not shown as screens: openWindow creates them and passes
     * the parameters map to accept.
     */
    public interface ScreenRunnable extends Consumer<Map<String, Object>> {
    }

    /**
     * Tab close task that flags the tab's windows before closing and lets screens implementing
     * TabCloseSpecificScreen take their own tab-close path.
     */
    public class ThesisTabCloseTask extends WebScreens.TabCloseTask {

        public ThesisTabCloseTask(WindowBreadCrumbs breadCrumbs) {
            super(breadCrumbs);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            // The flags are set before any close check, so every window in the tab already carries
            // CLOSE_TAB_PARAM while the close is being decided.
            addParam();

            Window windowToClose = breadCrumbs.getCurrentWindow();
            if (windowToClose != null) {
                WebAppWorkArea workArea = getConfiguredWorkAreaOrNull();
                // Closes only when the work area allows it and nothing prevents a close-button
                // close; either refusal removes the flags again.
                if ((workArea == null || !workArea.isNotCloseable(breadCrumbs.getCurrentWindow()))
                        && !isWindowClosePrevented(windowToClose, CloseOriginType.CLOSE_BUTTON)) {
                    // A TabCloseSpecificScreen gets tabClose instead of close; both paths chain a
                    // new base TabCloseTask on the same breadcrumbs with then.
                    if (windowToClose.getFrameOwner() instanceof TabCloseSpecificScreen) {

                        ((TabCloseSpecificScreen) windowToClose.getFrameOwner()).tabClose(FrameOwner.WINDOW_CLOSE_ACTION).then(
                                new TabCloseTask(breadCrumbs));
                    } else {
                        windowToClose.getFrameOwner().close(FrameOwner.WINDOW_CLOSE_ACTION).then(
                                new TabCloseTask(breadCrumbs));
                    }
                } else {
                    removeParam();
                }
            }
        }

        private void removeParam() {
            for (Window window : breadCrumbs.getWindows()) {
                // Skips the shared Collections.EMPTY_MAP, which is immutable, for the same reason
                // as in addParam.
                if (window.getContext().getParams() != Collections.EMPTY_MAP) {
                    window.getContext().getParams().remove(CLOSE_TAB_PARAM);
                }
            }
        }

        protected void addParam() {
            Deque<Window> windows = breadCrumbs.getWindows();
            for (Window window : windows) {
                // The shared Collections.EMPTY_MAP is immutable, so calling put on it would throw
                // UnsupportedOperationException; windows holding it are left without the flag.
                if (window.getContext().getParams() != Collections.EMPTY_MAP) {
                    window.getContext().getParams().put(CLOSE_TAB_PARAM, true);
                }
            }
        }
    }

    /** The windows whose tabs show no folders panel. */
    protected final java.util.Set<Window> tabsWithHiddenFolders = new java.util.HashSet<>();

    /**
     * The backing HashSet keeps one entry when a window is added twice, and removing an absent
     * window does nothing.
     */
    public void addTabsWithHiddenFolders(Window window) {
        tabsWithHiddenFolders.add(window);
    }

    public void removeTabsWithHiddenFolders(Window window) {
        tabsWithHiddenFolders.remove(window);
    }
}
