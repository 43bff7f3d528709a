/*
 * Customises the main work area's tab sheet actions and the global shortcuts for switching and
 * closing windows. initTabShortcuts registers next-tab and previous-tab shortcuts in tabbed mode,
 * and a close shortcut in every mode. They go through the screen when it is a
 * GlobalShortcutRegistrar, and through the current UI otherwise. Each registration is kept in a
 * list, so that switching away from the window container state removes all of them and clears the
 * initialized flag. A flag can block state switches completely.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.components.RootWindow;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.web.gui.components.mainwindow.WebAppWorkArea;
import com.telsaria.cuba.web.widgets.HasTabSheetBehaviour;
import com.telsaria.thesis.web.ThesisAppUI;
import com.telsaria.thesis.web.app.GlobalShortcutRegistrar;
import com.telsaria.thesis.web.app.ThesisAppTabSheet;
import com.vaadin.event.Action;
import com.vaadin.event.ShortcutListener;
import com.vaadin.shared.Registration;

import java.util.ArrayList;
import java.util.List;

public class ThesisWebAppWorkArea extends WebAppWorkArea{
    /**
     * Registrations returned by both register paths. These are the only handles used to remove the
     * shortcuts again.
     */
    protected List<Registration> globalShortcutRegistrations = new ArrayList<>(3);
    /**
     * When true, switchTo ignores every request.
     */
    protected boolean disableWorkAreaStateSwitch = false;

    @Override
    protected Action.Handler createTabSheetActionHandler(HasTabSheetBehaviour tabSheet) {
        return new ThesisAppTabSheet(tabSheet);
    }

    @Override
    public void closeWindowByShortcut(RootWindow topLevelWindow) {
        // Delegates to the parent without change.
        super.closeWindowByShortcut(topLevelWindow);
    }

    @Override
    public void switchTo(State state) {
        if (disableWorkAreaStateSwitch)
            return;

        // Switching to the current state does nothing, so shortcuts are not touched.
        if (this.state != state) {
            super.switchTo(state);
            // Shortcuts are kept while the area is still a window container, and removed for any
            // other state after the parent switch.
            if (shortcutsInitialized && getState() != State.WINDOW_CONTAINER) {
                removeTabShortcuts();
                shortcutsInitialized = false;
            }
        }
    }

    @Override
    protected void initTabShortcuts() {
        // getWindowNN is used to find the enclosing window, and the screen owning it decides which
        // registration path applies.
        Screen screen = ComponentsHelper.getWindowNN(this).getFrameOwner();
        RootWindow topLevelWindow = (RootWindow) screen.getWindow();
        // Screens that implement the registrar receive the shortcuts themselves. Others fall back
        // to listeners on the current ThesisAppUI.
        if (screen instanceof GlobalShortcutRegistrar) {
            GlobalShortcutRegistrar shortcutRegistrar = (GlobalShortcutRegistrar) screen;
            if (getMode() == Mode.TABBED) {
                registerGlobalShortcut(shortcutRegistrar, createNextWindowTabShortcut(topLevelWindow));
                registerGlobalShortcut(shortcutRegistrar, createPreviousWindowTabShortcut(topLevelWindow));
            }

            registerGlobalShortcut(shortcutRegistrar, createCloseShortcut(topLevelWindow));
        } else {
            if (getMode() == Mode.TABBED) {
                registerGlobalShortcut(createNextWindowTabShortcut(topLevelWindow));
                registerGlobalShortcut(createPreviousWindowTabShortcut(topLevelWindow));
            }

            registerGlobalShortcut(createCloseShortcut(topLevelWindow));
        }
    }

    /**
     * Keeps the registration returned by the registrar so it can be removed later.
     */
    protected void registerGlobalShortcut(GlobalShortcutRegistrar shortcutRegistrar, ShortcutListener shortcut) {
        globalShortcutRegistrations.add(shortcutRegistrar.registerGlobalShortcut(shortcut));
    }

    protected void registerGlobalShortcut(ShortcutListener shortcut) {
        // Same bookkeeping as the registrar path, using the listener registration from the current
        // UI.
        globalShortcutRegistrations.add(ThesisAppUI.getCurrent().addShortcutListener(shortcut));
    }

    protected void removeTabShortcuts() {
        // Tab shortcuts are not tracked separately, so removing them removes every global shortcut
        // registered here.
        removeAllGlobalShortcuts();
    }

    protected void removeAllGlobalShortcuts() {
        // Each registration is removed before the list is cleared. Without the clear, a later
        // removal would repeat stale entries.
        for (Registration registration : globalShortcutRegistrations) {
            registration.remove();
        }
        globalShortcutRegistrations.clear();
    }

    /**
     * Switching this on freezes the current work area state until it is switched off again.
     */
    public void setDisableWorkAreaStateSwitch(boolean disableWorkAreaStateSwitch) {
        this.disableWorkAreaStateSwitch = disableWorkAreaStateSwitch;
    }
}
