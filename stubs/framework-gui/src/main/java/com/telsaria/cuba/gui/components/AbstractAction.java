/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Base of the actions: keeps the action's properties and owners, and tells listeners of changes. */
public abstract class AbstractAction implements Action {

    protected String id;
    protected String caption;
    protected String description;
    protected String icon;
    protected boolean enabled = true;
    protected boolean visible = true;
    protected boolean primary;
    protected KeyCombination shortcut;

    protected final List<ActionOwner> owners = new ArrayList<>();
    protected final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    protected AbstractAction(String id) {
        this.id = id;
    }

    protected AbstractAction(String id, String shortcut) {
        this(id);
        if (shortcut != null) {
            this.shortcut = KeyCombination.create(shortcut);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getCaption() {
        return caption == null ? getDefaultCaption() : caption;
    }

    /** The action's id looked up in its class's message pack (then its parent packages and the main pack). */
    protected String getDefaultCaption() {
        Messages messages = AppBeans.get(Messages.NAME);
        return messages.getMessage(getClass(), id);
    }

    @Override
    public void setCaption(String caption) {
        String old = this.caption;
        if (!Objects.equals(old, caption)) {
            this.caption = caption;
            firePropertyChange(PROP_CAPTION, old, caption);
        }
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        String old = this.description;
        this.description = description;
        firePropertyChange(PROP_DESCRIPTION, old, description);
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public void setIcon(String icon) {
        String old = this.icon;
        this.icon = icon;
        firePropertyChange(PROP_ICON, old, icon);
    }

    @Override
    public void setIconFromSet(Icons.Icon icon) {
        setIcon(icon == null ? null : icon.source());
    }

    @Override
    public KeyCombination getShortcutCombination() {
        return shortcut;
    }

    @Override
    public void setShortcutCombination(KeyCombination shortcut) {
        KeyCombination old = this.shortcut;
        this.shortcut = shortcut;
        firePropertyChange(PROP_SHORTCUT, old, shortcut);
    }

    @Override
    public void setShortcut(String shortcut) {
        setShortcutCombination(shortcut == null ? null : KeyCombination.create(shortcut));
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            firePropertyChange(PROP_ENABLED, !enabled, enabled);
        }
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            firePropertyChange(PROP_VISIBLE, !visible, visible);
        }
    }

    @Override
    public boolean isPrimary() {
        return primary;
    }

    @Override
    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    @Override
    public void refreshState() {
    }

    @Override
    public ActionOwner getOwner() {
        return owners.isEmpty() ? null : owners.get(0);
    }

    @Override
    public Collection<ActionOwner> getOwners() {
        return Collections.unmodifiableList(owners);
    }

    @Override
    public void addOwner(ActionOwner actionOwner) {
        if (!owners.contains(actionOwner)) {
            owners.add(actionOwner);
        }
    }

    @Override
    public void removeOwner(ActionOwner actionOwner) {
        owners.remove(actionOwner);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
    }

    protected AbstractAction() {
        this("");
    }
}
