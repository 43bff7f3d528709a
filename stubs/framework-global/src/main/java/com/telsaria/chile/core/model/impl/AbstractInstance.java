/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.model.impl;

import com.telsaria.chile.core.model.Instance;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.utils.InstanceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base of all instances: property access by name and change notification to the listeners.
 */
public abstract class AbstractInstance implements Instance {

    private static final long serialVersionUID = -4479981994541862036L;

    protected transient Collection<PropertyChangeListener> __propertyChangeListeners;

    /** Tells the listeners that a property has changed. */
    public void propertyChanged(String s, Object prev, Object curr) {
        if (__propertyChangeListeners != null) {
            for (PropertyChangeListener listener : new ArrayList<>(__propertyChangeListeners)) {
                listener.propertyChanged(new PropertyChangeEvent(this, s, prev, curr));
            }
        }
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (__propertyChangeListeners == null) {
            __propertyChangeListeners = new ArrayList<>();
        }
        __propertyChangeListeners.add(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (__propertyChangeListeners != null) {
            __propertyChangeListeners.remove(listener);
        }
    }

    @Override
    public void removeAllListeners() {
        __propertyChangeListeners = null;
    }

    @Override
    public MetaClass getMetaClass() {
        return SessionImpl.getInstance().getClassNN(getClass());
    }

    @Override
    public String getInstanceName() {
        return InstanceUtils.getInstanceName(this);
    }

    @Override
    public <T> T getValue(String name) {
        return (T) PropertyAccess.get(this, name);
    }

    /** Writes through the setter where there is one (which fires propertyChanged), else the field. */
    @Override
    public void setValue(String name, Object value) {
        PropertyAccess.set(this, name, value);
    }

    @Override
    public <T> T getValueEx(String propertyPath) {
        return (T) InstanceUtils.getValueEx(this, propertyPath);
    }

    @Override
    public void setValueEx(String propertyPath, Object value) {
        InstanceUtils.setValueEx(this, propertyPath, value);
    }

    protected static List<String> splitPath(String path) {
        return List.of(path.split("\\."));
    }
}
