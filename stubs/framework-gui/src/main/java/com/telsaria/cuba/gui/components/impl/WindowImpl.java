/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.impl;

import com.telsaria.cuba.core.global.AccessDeniedException;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.DialogOptions;
import com.telsaria.cuba.gui.components.Window;

import java.util.ArrayList;
import java.util.List;

/** An in-memory window: a frame that is closed through the window manager, telling its close listeners. */
public class WindowImpl extends FrameImpl implements Window {

    protected final List<CloseListener> closeListeners = new ArrayList<>();
    protected final List<CloseWithCommitListener> closeWithCommitListeners = new ArrayList<>();
    protected final DialogOptions dialogOptions = new DialogOptions();
    protected boolean closed;
    protected final List<com.telsaria.cuba.gui.components.Timer> timers = new ArrayList<>();

    @Override
    public void addTimer(com.telsaria.cuba.gui.components.Timer timer) {
        timers.add(timer);
        timer.setFrame(self());
    }

    @Override
    public com.telsaria.cuba.gui.components.Timer getTimer(String id) {
        for (com.telsaria.cuba.gui.components.Timer timer : timers) {
            if (id.equals(timer.getId())) {
                return timer;
            }
        }
        return null;
    }

    @Override
    public com.telsaria.cuba.gui.screen.Screen getFrameOwner() {
        return (com.telsaria.cuba.gui.screen.Screen) frameOwner;
    }

    @Override
    public boolean close(String actionId) {
        return close(actionId, false);
    }

    @Override
    public boolean close(String actionId, boolean force) {
        if (closed) {
            return true;
        }
        closed = true;
        for (com.telsaria.cuba.gui.components.Timer timer : timers) {
            timer.stop();
        }
        Window outer = (Window) self();
        try {
            getWindowManager().close(outer);
        } catch (IllegalStateException noUi) {
            // no UI is running (the window was made outside a session): there is nothing to detach it from
        }
        try {
            fireWindowClosed(actionId);
        } catch (AccessDeniedException e) {
            // a screen a listener opens that the user may not open: the window is detached, so no handler of the UI
            // would take it; refused in the words of the menu, a link and a folder
            showNotification(AppBeans.get(Messages.class).getMainMessage("accessDenied.message"), NotificationType.WARNING);
        }
        return true;
    }

    public void fireWindowClosed(String actionId) {
        for (CloseListener l : new ArrayList<>(closeListeners)) {
            l.windowClosed(actionId);
        }
        if (COMMIT_ACTION_ID.equals(actionId)) {
            for (CloseWithCommitListener l : new ArrayList<>(closeWithCommitListeners)) {
                l.windowClosedAfterCommit();
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void closeAndRun(String actionId, Runnable runnable) {
        if (((Window) self()).close(actionId)) {
            runnable.run();
        }
    }

    @Override
    public void addCloseListener(CloseListener listener) {
        if (!closeListeners.contains(listener)) {
            closeListeners.add(listener);
        }
    }

    @Override
    public void removeCloseListener(CloseListener listener) {
        closeListeners.remove(listener);
    }

    @Override
    public void addCloseWithCommitListener(CloseWithCommitListener listener) {
        closeWithCommitListeners.add(listener);
    }

    @Override
    public DialogOptions getDialogOptions() {
        return dialogOptions;
    }

    /** The settings of the screen it shows (its controller keeps them). */
    @Override
    public com.telsaria.cuba.gui.settings.Settings getSettings() {
        return wrapper instanceof Window && wrapper != this ? ((Window) wrapper).getSettings() : null;
    }

    /** A window is its own frame unless it is placed in another one. */
    @Override
    public com.telsaria.cuba.gui.components.Frame getFrame() {
        return frame != null ? frame : self();
    }
}
