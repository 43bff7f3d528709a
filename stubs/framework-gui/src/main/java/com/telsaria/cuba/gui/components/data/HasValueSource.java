/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.data;

/** A component bound to a value source. */
public interface HasValueSource<V> {

    ValueSource<V> getValueSource();
}
