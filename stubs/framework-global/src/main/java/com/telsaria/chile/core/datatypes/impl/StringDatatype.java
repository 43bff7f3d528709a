/* Stand-in for the framework (chile metadata layer): the string datatype, written from the project's callers. */
package com.telsaria.chile.core.datatypes.impl;

/** Strings, kept as they are. */
public class StringDatatype extends SimpleDatatype<String> {

    public static final String NAME = "string";

    public StringDatatype() {
        super(NAME, String.class, s -> s);
    }
}
