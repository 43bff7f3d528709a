/* Stand-in for the framework (chile metadata layer): the boolean datatype, written from the project's callers. */
package com.telsaria.chile.core.datatypes.impl;

/** Booleans, "true"/"false". */
public class BooleanDatatype extends SimpleDatatype<Boolean> {

    public static final String NAME = "boolean";

    public BooleanDatatype() {
        super(NAME, Boolean.class, Boolean::valueOf);
    }
}
