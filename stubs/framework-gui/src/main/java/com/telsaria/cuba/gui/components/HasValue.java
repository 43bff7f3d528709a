/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.bali.events.Subscription;

import java.util.EventObject;
import java.util.function.Consumer;

/** A component with a value; value changes go to the listeners. */
public interface HasValue<V> extends Component {

    V getValue();

    void setValue(V value);

    default boolean isEmpty() {
        return getValue() == null;
    }

    default void clear() {
        setValue(null);
    }

    Subscription addValueChangeListener(Consumer<ValueChangeEvent<V>> listener);

    void removeValueChangeListener(Consumer<ValueChangeEvent<V>> listener);

    @Deprecated
    default void addListener(ValueChangeListener listener) {
        addValueChangeListener(listener::valueChanged);
    }

    /** The legacy value listener. */
    @FunctionalInterface
    interface ValueChangeListener {
        void valueChanged(ValueChangeEvent e);
    }

    class ValueChangeEvent<V> extends EventObject {
        private final V prevValue;
        private final V value;
        private final boolean userOriginated;

        public ValueChangeEvent(HasValue<V> component, V prevValue, V value) {
            this(component, prevValue, value, false);
        }

        public ValueChangeEvent(HasValue<V> component, V prevValue, V value, boolean userOriginated) {
            super(component);
            this.prevValue = prevValue;
            this.value = value;
            this.userOriginated = userOriginated;
        }

        @SuppressWarnings("unchecked")
        @Override
        public HasValue<V> getSource() {
            return (HasValue<V>) super.getSource();
        }

        @SuppressWarnings("unchecked")
        public HasValue<V> getComponent() {
            return getSource();
        }

        public V getPrevValue() {
            return prevValue;
        }

        public V getValue() {
            return value;
        }

        public boolean isUserOriginated() {
            return userOriginated;
        }
    }
}
