/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A group of a grouped datasource: the grouping property values that lead to it. */
public class GroupInfo<P> {

    private final LinkedHashMap<P, Object> groupingValues;
    private final P groupProperty;

    public GroupInfo(LinkedHashMap<P, Object> groupingValues) {
        this.groupingValues = new LinkedHashMap<>(groupingValues);
        P last = null;
        for (P p : groupingValues.keySet()) {
            last = p;
        }
        this.groupProperty = last;
    }

    public P getProperty() {
        return groupProperty;
    }

    public Object getValue() {
        return groupingValues.get(groupProperty);
    }

    public Object getPropertyValue(P property) {
        return groupingValues.get(property);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GroupInfo && ((GroupInfo<?>) o).groupingValues.equals(groupingValues);
    }

    @Override
    public int hashCode() {
        return groupingValues.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
