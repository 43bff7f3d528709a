/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.View;

import java.util.EventObject;

import javax.annotation.Nullable;

/** Holds one entity instance for the components of a screen and tracks its changes. */
public interface Datasource<T extends Entity> {

    String getId();

    DsContext getDsContext();

    DataSupplier getDataSupplier();

    void setup(DsContext dsContext, DataSupplier dataSupplier, String id, MetaClass metaClass, @Nullable View view);

    CommitMode getCommitMode();

    State getState();

    @Nullable
    T getItem();

    default T getItemNN() {
        T item = getItem();
        if (item == null) {
            throw new IllegalStateException("Datasource " + getId() + " has no item");
        }
        return item;
    }

    void setItem(@Nullable T item);

    void refresh();

    boolean isModified();

    void setModified(boolean modified);

    void commit();

    MetaClass getMetaClass();

    @Nullable
    View getView();

    boolean isAllowCommit();

    void setAllowCommit(boolean allowCommit);

    void addItemChangeListener(ItemChangeListener<T> listener);

    void addItemPropertyChangeListener(ItemPropertyChangeListener<T> listener);

    void removeItemPropertyChangeListener(ItemPropertyChangeListener<T> listener);

    void addStateChangeListener(StateChangeListener<T> listener);

    enum CommitMode {
        DATASTORE, PARENT, NOT_SUPPORTED
    }

    enum State {
        NOT_INITIALIZED, INVALID, VALID
    }

    @FunctionalInterface
    interface ItemChangeListener<T extends Entity> {
        void itemChanged(ItemChangeEvent<T> e);
    }

    class ItemChangeEvent<T extends Entity> extends EventObject {
        private final T prevItem;
        private final T item;

        public ItemChangeEvent(Datasource<T> ds, T prevItem, T item) {
            super(ds);
            this.prevItem = prevItem;
            this.item = item;
        }

        @SuppressWarnings("unchecked")
        public Datasource<T> getDs() {
            return (Datasource<T>) getSource();
        }

        public T getPrevItem() {
            return prevItem;
        }

        public T getItem() {
            return item;
        }
    }

    @FunctionalInterface
    interface ItemPropertyChangeListener<T extends Entity> {
        void itemPropertyChanged(ItemPropertyChangeEvent<T> e);
    }

    class ItemPropertyChangeEvent<T extends Entity> extends EventObject {
        private final T item;
        private final String property;
        private final Object prevValue;
        private final Object value;

        public ItemPropertyChangeEvent(Datasource<T> ds, T item, String property, Object prevValue, Object value) {
            super(ds);
            this.item = item;
            this.property = property;
            this.prevValue = prevValue;
            this.value = value;
        }

        @SuppressWarnings("unchecked")
        public Datasource<T> getDs() {
            return (Datasource<T>) getSource();
        }

        public T getItem() {
            return item;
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

    @FunctionalInterface
    interface StateChangeListener<T extends Entity> {
        void stateChanged(StateChangeEvent<T> e);
    }

    class StateChangeEvent<T extends Entity> extends EventObject {
        /**
         * prevState is stored but this stub has no getter for it, while the framework's
         * StateChangeEvent also offers getPrevState().
         */
        private final State prevState;
        private final State state;

        public StateChangeEvent(Datasource<T> ds, State prevState, State state) {
            super(ds);
            this.prevState = prevState;
            this.state = state;
        }

        @SuppressWarnings("unchecked")
        public Datasource<T> getDs() {
            return (Datasource<T>) getSource();
        }

        public State getState() {
            return state;
        }
    }
}
