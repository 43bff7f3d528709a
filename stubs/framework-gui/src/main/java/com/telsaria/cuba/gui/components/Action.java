/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import java.beans.PropertyChangeListener;
import java.util.Collection;

import javax.annotation.Nullable;

/** A user action: caption, icon, shortcut, state, and what it does when performed. */
public interface Action {

    String PROP_CAPTION = "caption";
    String PROP_DESCRIPTION = "description";
    String PROP_ICON = "icon";
    String PROP_ENABLED = "enabled";
    String PROP_VISIBLE = "visible";
    String PROP_SHORTCUT = "shortcut";

    String getId();

    String getCaption();

    void setCaption(String caption);

    String getDescription();

    void setDescription(String description);

    String getIcon();

    void setIcon(String icon);

    void setIconFromSet(Icons.Icon icon);

    KeyCombination getShortcutCombination();

    void setShortcutCombination(KeyCombination shortcut);

    void setShortcut(String shortcut);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    boolean isVisible();

    void setVisible(boolean visible);

    boolean isPrimary();

    void setPrimary(boolean primary);

    void refreshState();

    @Nullable
    ActionOwner getOwner();

    Collection<ActionOwner> getOwners();

    void addOwner(ActionOwner actionOwner);

    void removeOwner(ActionOwner actionOwner);

    void actionPerform(Component component);

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    /** An action whose state the security and the target decide. */
    interface SecuredAction extends Action {

        void setVisibleByUiPermissions(boolean visibleByUiPermissions);
    }

    /** An action that asks a handler before it is performed. */
    interface HasBeforeActionPerformedHandler {
        BeforeActionPerformedHandler getBeforeActionPerformedHandler();

        void setBeforeActionPerformedHandler(BeforeActionPerformedHandler handler);
    }

    interface BeforeActionPerformedHandler {
        boolean beforeActionPerformed();
    }

    /** Statuses of a dialog action: the primary one is the default button. */
    enum Status {
        NORMAL, PRIMARY
    }

    interface Handler {
        void handle(Component component);
    }
}
