/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.core.entity.Entity;

/** A drop-down of entities with the picker actions. */
public interface LookupPickerField<V extends Entity> extends LookupField<V>, PickerField<V> {

    String NAME = "lookupPickerField";

    boolean isRefreshOptionsOnLookupClose();

    void setRefreshOptionsOnLookupClose(boolean refresh);
}
