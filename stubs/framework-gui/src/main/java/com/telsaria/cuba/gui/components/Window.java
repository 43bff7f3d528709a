/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.DialogOptions;
import com.telsaria.cuba.gui.data.Datasource;

import java.util.Collection;

import javax.annotation.Nullable;

/** A window: a frame that can be opened and closed, with the editor and lookup variants. */
public interface Window extends Frame {

    /** The action id a window is closed with after its changes are committed (the project's "commit"). */
    String COMMIT_ACTION_ID = "commit";
    String CLOSE_ACTION_ID = "windowClose";
    String SELECT_ACTION_ID = "lookupSelectAction";
    String LOOKUP_SELECT_ACTION_ID = SELECT_ACTION_ID;
    String LOOKUP_CANCEL_ACTION_ID = "lookupCancelAction";

    /** Action ids passed to {@link #close(String)} and to close listeners. */
    String COMMIT = COMMIT_ACTION_ID;
    String CLOSE = CLOSE_ACTION_ID;

    @Override
    com.telsaria.cuba.gui.screen.Screen getFrameOwner();

    boolean close(String actionId);

    boolean close(String actionId, boolean force);

    void closeAndRun(String actionId, Runnable runnable);

    void addCloseListener(CloseListener listener);

    void removeCloseListener(CloseListener listener);

    void addCloseWithCommitListener(CloseWithCommitListener listener);

    /** The legacy name of addCloseListener. */
    default void addListener(CloseListener listener) {
        addCloseListener(listener);
    }

    /** Adds a timer that lives as long as the window. */
    void addTimer(Timer timer);

    Timer getTimer(String id);

    /** Adds a facet (a timer) to the window. */
    default void addFacet(Timer timer) {
        addTimer(timer);
    }

    DialogOptions getDialogOptions();

    /** Whether the user may close the window (kept in its dialog options). */
    default void setCloseable(boolean closeable) {
        getDialogOptions().setCloseable(closeable);
    }

    /** The saved settings of the window (none by default). */
    default com.telsaria.cuba.gui.settings.Settings getSettings() {
        return null;
    }

    default Window getWrappedWindow() {
        return this;
    }

    interface CloseListener {
        void windowClosed(String actionId);
    }

    interface CloseWithCommitListener {
        void windowClosedAfterCommit();
    }

    interface Committable extends Window {
        boolean isModified();

        /** Validates the window and commits its datasources; false when the validation fails. */
        default boolean commit() {
            if (!validateAll()) {
                return false;
            }
            if (getDsContext() != null) {
                getDsContext().commit();
            }
            return true;
        }

        void commitAndClose();
    }

    interface HasWorkArea {
        com.telsaria.cuba.gui.components.mainwindow.AppWorkArea getWorkArea();
    }

    interface TopLevelWindow extends Window {
    }

    /** A window that edits one entity instance (a screen editing it: the screen history keeps its instance). */
    interface Editor<T extends Entity> extends Committable, com.telsaria.cuba.gui.screen.EditorScreen<T> {
        String WINDOW_COMMIT_AND_CLOSE = "windowCommitAndClose";

        T getItem();

        void setItem(Entity item);

        @Nullable
        Datasource getParentDs();

        void setParentDs(Datasource parentDs);

        boolean commit(boolean validate);

        /** Whether the editor locks its instance (the stand-in locks nothing). */
        default boolean isLocking() {
            return false;
        }

        boolean isCrossFieldValidate();

        void setCrossFieldValidate(boolean crossFieldValidate);

        /** Whether the edited instance is locked by this editor. */
        default boolean isLocked() {
            return isLocking();
        }

        /** The edited instance (the item). */
        @Override
        default T getEditedEntity() {
            return getItem();
        }

        @Override
        default void setEntityToEdit(T entity) {
            setItem(entity);
        }
    }

    /** A window that picks entity instances. */
    interface Lookup<T extends Entity> extends Window {
        Component getLookupComponent();

        void setLookupComponent(Component lookupComponent);

        void setLookupHandler(Handler handler);

        void setLookupValidator(Validator validator);

        interface Handler<T extends Entity> {
            void handleLookup(Collection<T> items);
        }

        interface Validator {
            boolean validate();
        }
    }
}
