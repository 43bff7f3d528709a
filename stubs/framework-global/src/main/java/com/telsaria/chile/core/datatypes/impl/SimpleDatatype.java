/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.datatypes.impl;

import com.telsaria.chile.core.datatypes.Datatype;

import java.text.ParseException;
import java.util.Locale;
import java.util.function.Function;

/** A datatype formatting by toString and parsing by a function. */
public class SimpleDatatype<T> implements Datatype<T> {

    private final String name;
    private final Class<T> javaClass;
    private final Function<String, T> parser;

    public SimpleDatatype(String name, Class<T> javaClass, Function<String, T> parser) {
        this.name = name;
        this.javaClass = javaClass;
        this.parser = parser;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class getJavaClass() {
        return javaClass;
    }

    @Override
    public String format(Object value) {
        return value == null ? "" : value.toString();
    }

    @Override
    public String format(Object value, Locale locale) {
        return format(value);
    }

    @Override
    public T parse(String value) throws ParseException {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return parser.apply(value.trim());
        } catch (RuntimeException e) {
            throw new ParseException(value, 0);
        }
    }

    @Override
    public T parse(String value, Locale locale) throws ParseException {
        return parse(value);
    }
}
