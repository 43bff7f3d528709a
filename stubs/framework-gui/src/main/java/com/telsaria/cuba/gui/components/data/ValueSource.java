/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.data;

/** Where a field's value comes from and goes to. */
public interface ValueSource<V> {

    V getValue();

    void setValue(V value);

    Class<V> getType();

    boolean isReadOnly();
}
