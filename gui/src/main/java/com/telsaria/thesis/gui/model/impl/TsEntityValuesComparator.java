package com.telsaria.thesis.gui.model.impl;

import com.telsaria.cuba.gui.model.impl.EntityValuesComparator;

import java.text.Collator;

/**
 * Compares the values of the datasources' sort columns: text by the collation of the default locale
 * (so that letters of any alphabet sort in their natural order), everything else as the framework's
 * comparator does.
 */
public class TsEntityValuesComparator<T> extends EntityValuesComparator<T> {

    protected final Collator collator = Collator.getInstance();

    public TsEntityValuesComparator(boolean asc) {
        super(asc);
    }

    public static <T> TsEntityValuesComparator<T> asc(boolean asc) {
        return new TsEntityValuesComparator<>(asc);
    }

    @Override
    protected int compareAsc(Object o1, Object o2) {
        if (o1 instanceof String && o2 instanceof String) {
            return collator.compare(o1, o2);
        }
        return super.compareAsc(o1, o2);
    }
}
