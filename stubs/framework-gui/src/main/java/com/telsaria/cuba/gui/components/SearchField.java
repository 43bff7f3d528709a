/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.core.entity.Entity;

/** A drop-down of entities searched by the typed text. */
public interface SearchField<V extends Entity> extends LookupField<V> {

    String NAME = "searchField";

    Mode getMode();

    void setMode(Mode mode);

    enum Mode {
        CASE_SENSITIVE, LOWER_CASE, UPPER_CASE
    }
}
