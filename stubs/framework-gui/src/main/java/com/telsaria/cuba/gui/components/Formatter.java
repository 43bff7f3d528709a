/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** Turns a value into display text. */
@FunctionalInterface
public interface Formatter<T> extends java.util.function.Function<T, String> {

    String format(T value);

    @Override
    default String apply(T value) {
        return format(value);
    }
}
