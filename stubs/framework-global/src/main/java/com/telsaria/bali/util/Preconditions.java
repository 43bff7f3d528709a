/* Stand-in for the framework (bali), written from the project's callers; not the maker's code. */
package com.telsaria.bali.util;

/** Argument checks. */
public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNullArgument(T arg) {
        if (arg == null) {
            throw new IllegalArgumentException("Argument is null");
        }
        return arg;
    }

    public static <T> T checkNotNullArgument(T arg, String message, Object... params) {
        if (arg == null) {
            throw new IllegalArgumentException(String.format(message, params));
        }
        return arg;
    }
}
