/* Stand-in for the framework (chile metadata layer), written from the project's callers; not the maker's code. */
package com.telsaria.chile.core.model.impl;

import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Enumeration;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.Range;

public class RangeImpl implements Range {

    private final MetaClass metaClass;
    private final Datatype datatype;
    private final Enumeration enumeration;
    private final Cardinality cardinality;

    RangeImpl(MetaClass metaClass, Datatype datatype, Enumeration enumeration, Cardinality cardinality) {
        this.metaClass = metaClass;
        this.datatype = datatype;
        this.enumeration = enumeration;
        this.cardinality = cardinality;
    }

    @Override
    public boolean isDatatype() {
        return metaClass == null && enumeration == null;
    }

    @Override
    public boolean isClass() {
        return metaClass != null;
    }

    @Override
    public boolean isEnum() {
        return enumeration != null;
    }

    @Override
    public boolean isOrdered() {
        // Always false in this stub; the framework reports whether a collection property is
        // ordered.
        return false;
    }

    @Override
    public <T> Datatype<T> asDatatype() {
        if (!isDatatype()) throw new IllegalStateException("Range is not a datatype");
        return datatype;
    }

    @Override
    public Enumeration asEnumeration() {
        if (!isEnum()) throw new IllegalStateException("Range is not an enumeration");
        return enumeration;
    }

    @Override
    public MetaClass asClass() {
        if (!isClass()) throw new IllegalStateException("Range is not a class");
        return metaClass;
    }

    @Override
    public Cardinality getCardinality() {
        return cardinality;
    }
}
