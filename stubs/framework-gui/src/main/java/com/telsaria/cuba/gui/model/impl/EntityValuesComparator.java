/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.model.impl;

import com.telsaria.chile.core.model.Instance;

import java.util.Comparator;

/**
 * Compares property values for sorting: nulls first, comparables by their order, entities by their
 * instance names, anything else by its text.
 */
public class EntityValuesComparator<T> implements Comparator<T> {

    protected final boolean asc;

    public EntityValuesComparator(boolean asc) {
        this.asc = asc;
    }

    public static <T> EntityValuesComparator<T> asc(boolean asc) {
        return new EntityValuesComparator<>(asc);
    }

    @Override
    public int compare(T o1, T o2) {
        int c = compareAsc(o1, o2);
        return asc ? c : -c;
    }

    protected int __compare(Object o1, Object o2) {
        return compareAsc(o1, o2);
    }

    @SuppressWarnings("unchecked")
    protected int compareAsc(Object o1, Object o2) {
        if (o1 == null) {
            return o2 == null ? 0 : -1;
        }
        if (o2 == null) {
            return 1;
        }
        if (o1 instanceof String && o2 instanceof String) {
            return ((String) o1).compareToIgnoreCase((String) o2);
        }
        if (o1 instanceof Comparable && o1.getClass().isInstance(o2)) {
            return ((Comparable<Object>) o1).compareTo(o2);
        }
        if (o1 instanceof Instance && o2 instanceof Instance) {
            String n1 = ((Instance) o1).getInstanceName();
            String n2 = ((Instance) o2).getInstanceName();
            return compareAsc(n1, n2);
        }
        return o1.toString().compareTo(o2.toString());
    }
}
