/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.SearchField;

/** A search field: a lookup whose options datasource is searched by the text typed. */
public class WebSearchField<V extends Entity> extends WebLookupField<V> implements SearchField<V> {

    protected int minSearchStringLength;
    protected Mode mode = Mode.CASE_SENSITIVE;

    public WebSearchField() {
        setFilterMode(FilterMode.CONTAINS);
    }

    /** Keeps the options whose caption holds the text (by the mode's case rule). */
    public void executeSearch(String newFilter) {
        if (newFilter == null || newFilter.length() < minSearchStringLength) {
            return;
        }
        String filter = mode == Mode.LOWER_CASE ? newFilter.toLowerCase()
                : mode == Mode.UPPER_CASE ? newFilter.toUpperCase() : newFilter;
        if (lookup.options != null) {
            component.setItems(lookup.options.getOptions()
                    .filter(item -> lookup.caption(item).contains(filter))
                    .collect(java.util.stream.Collectors.toList()));
        }
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    @Override
    public void setMode(Mode mode) {
        this.mode = mode;
    }
}
