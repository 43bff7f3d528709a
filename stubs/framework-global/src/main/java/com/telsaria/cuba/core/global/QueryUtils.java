/* Stand-in for the framework's global tier: query helpers, written from the project's callers. */
package com.telsaria.cuba.core.global;

/** Helpers for building JPQL queries. */
public final class QueryUtils {

    /** The escape character of LIKE patterns built with {@link #escapeForLike(String)} ({@code escape '\'}). */
    public static final String ESCAPE_CHARACTER = "\\";

    private QueryUtils() {
    }

    /** Escapes the escape character and the LIKE wildcards '%' and '_' of the value with a backslash. */
    public static String escapeForLike(String value) {
        return value.replace(ESCAPE_CHARACTER, ESCAPE_CHARACTER + ESCAPE_CHARACTER)
                .replace("%", ESCAPE_CHARACTER + "%")
                .replace("_", ESCAPE_CHARACTER + "_");
    }

    /** Escapes the given escape character and the LIKE wildcards '%' and '_' of the value with it. */
    public static String escapeForLike(String value, String escapeChar) {
        return value.replace(escapeChar, escapeChar + escapeChar)
                .replace("%", escapeChar + "%")
                .replace("_", escapeChar + "_");
    }
}
