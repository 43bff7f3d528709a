/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.model;

import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Enumeration;

public interface Range {

    boolean isDatatype();

    boolean isClass();

    boolean isEnum();

    boolean isOrdered();

    <T> Datatype<T> asDatatype();

    Enumeration asEnumeration();

    MetaClass asClass();

    Cardinality getCardinality();

    enum Cardinality {
        NONE(false),
        ONE_TO_ONE(false),
        MANY_TO_ONE(false),
        ONE_TO_MANY(true),
        MANY_TO_MANY(true);

        private final boolean many;

        Cardinality(boolean many) {
            this.many = many;
        }

        public boolean isMany() {
            return many;
        }
    }
}
