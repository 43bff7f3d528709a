/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data;

import javax.annotation.Nullable;

/** Sees a field's value before it is set and returns the value to set instead. */
public interface ValueChangingListener {

    Object valueChanging(Object source, String property, @Nullable Object prevValue, @Nullable Object value);
}
