/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import java.util.Comparator;

/** Base of a datasource's sort comparator: ascending or descending, nulls first in ascending order. */
public abstract class AbstractComparator<T> implements Comparator<T> {

    protected boolean asc;

    protected AbstractComparator(boolean asc) {
        this.asc = asc;
    }

    /** Compares two property values: nulls, then Comparables by natural order, else their strings. */
    @SuppressWarnings("unchecked")
    protected int __compare(Object o1, Object o2) {
        int c;
        if (o1 == null) {
            c = o2 == null ? 0 : -1;
        } else if (o2 == null) {
            c = 1;
        } else if (o1 instanceof Comparable && o1.getClass().isInstance(o2)) {
            c = ((Comparable<Object>) o1).compareTo(o2);
        } else {
            c = o1.toString().compareTo(o2.toString());
        }
        return asc ? c : -c;
    }
}
