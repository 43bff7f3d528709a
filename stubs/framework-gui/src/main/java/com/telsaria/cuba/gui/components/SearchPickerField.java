/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.core.entity.Entity;

/** A search field with the picker actions. */
public interface SearchPickerField<V extends Entity> extends SearchField<V>, PickerField<V> {

    String NAME = "searchPickerField";
}
