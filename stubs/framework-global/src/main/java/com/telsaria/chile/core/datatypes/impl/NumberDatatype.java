/* Stand-in for the framework (chile metadata layer): the base of the number datatypes, written from the project's callers. */
package com.telsaria.chile.core.datatypes.impl;

import java.util.function.Function;

/** A datatype of numbers (integer, long, double, decimal). */
public class NumberDatatype<T extends Number> extends SimpleDatatype<T> {

    public NumberDatatype(String name, Class<T> javaClass, Function<String, T> parser) {
        super(name, javaClass, parser);
    }
}
