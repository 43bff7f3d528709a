/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.model;

import java.io.Serializable;

public interface Instance extends Serializable {

    MetaClass getMetaClass();

    String getInstanceName();

    <T> T getValue(String name);

    void setValue(String name, Object value);

    <T> T getValueEx(String propertyPath);

    void setValueEx(String propertyPath, Object value);

    /** The value at a property path given as meta-properties. */
    default <T> T getValueEx(MetaPropertyPath propertyPath) {
        return getValueEx(String.join(".", propertyPath.getPath()));
    }

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    /** Receives the changes of an instance's properties. */
    interface PropertyChangeListener {
        void propertyChanged(PropertyChangeEvent e);
    }

    class PropertyChangeEvent extends java.util.EventObject {
        private final String property;
        private final Object prevValue;
        private final Object value;

        public PropertyChangeEvent(Instance item, String property, Object prevValue, Object value) {
            super(item);
            this.property = property;
            this.prevValue = prevValue;
            this.value = value;
        }

        public Instance getItem() {
            return (Instance) getSource();
        }

        public String getProperty() {
            return property;
        }

        public Object getPrevValue() {
            return prevValue;
        }

        public Object getValue() {
            return value;
        }
    }
}
