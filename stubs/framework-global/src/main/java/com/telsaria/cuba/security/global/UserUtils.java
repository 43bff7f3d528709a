/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.global;

/** Helpers about users. */
public final class UserUtils {

    private UserUtils() {
    }

    /**
     * The user's name by the pattern: {FF}/{LL}/{MM} for the whole first/last/middle name, {F}/{L}/{M} for its
     * initial followed by a dot (nothing where that part is empty).
     */
    public static String formatName(String pattern, String firstName, String lastName, String middleName) {
        String result = pattern;
        result = result.replace("{FF}", nz(firstName)).replace("{LL}", nz(lastName)).replace("{MM}", nz(middleName));
        result = result.replace("{F}", initial(firstName)).replace("{L}", initial(lastName)).replace("{M}", initial(middleName));
        return result.trim().replaceAll("\\s+", " ");
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String initial(String s) {
        return s == null || s.isEmpty() ? "" : s.charAt(0) + ".";
    }
}
