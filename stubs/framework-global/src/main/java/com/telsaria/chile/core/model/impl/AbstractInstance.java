/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.model.impl;

import com.telsaria.chile.core.model.Instance;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.utils.InstanceUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base of all instances: property access by name and change notification to the listeners.
 */
public abstract class AbstractInstance implements Instance {

    private static final long serialVersionUID = -4479981994541862036L;

    protected transient Collection<PropertyChangeListener> __propertyChangeListeners;

    /** How many property changes were told (a setter that tells none is told for by setValue). */
    protected transient int __propertyChanges;

    /** Tells the listeners that a property has changed. */
    public void propertyChanged(String s, Object prev, Object curr) {
        __propertyChanges++;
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

    protected MethodsCache getMethodsCache() {
        return MethodsCache.getInstance();
    }

    /** Writes the property (through its setter where there is one) when the value differs. */
    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, true);
    }

    /**
     * Writes the property; with checkEquals false even an equal value is written. Enhanced
     * classes fire propertyChanged from their setters; where a setter does not (a plain one), it is fired here.
     */
    public void setValue(String name, Object value, boolean checkEquals) {
        Object oldValue = getValue(name);
        if (!checkEquals || !InstanceUtils.propertyValueEquals(oldValue, value)) {
            int changes = __propertyChanges;
            getMethodsCache().invokeSetter(this, name, value);
            if (!(this instanceof com.telsaria.cuba.core.sys.CubaEnhanced) || __propertyChanges == changes) {
                propertyChanged(name, oldValue, value);
            }
        }
    }

    @Override
    public <T> T getValueEx(String propertyPath) {
        return (T) InstanceUtils.getValueEx(this, propertyPath);
    }

    @Override
    public void setValueEx(String propertyPath, Object value) {
        InstanceUtils.setValueEx(this, propertyPath, value);
    }
}
