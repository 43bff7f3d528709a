/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.global;

/** Helpers about users. */
public final class UserUtils {

    private UserUtils() {
    }

    /**
     * The user's name by the pattern: {FF}/{LL}/{MM} for the whole first/last/middle name, {F}/{L}/{M} for its
     * initial (nothing where that part is empty); {FF|text} adds the text after the part when
     * the part is not empty, e.g. "{LL| }{F|. }{M|.}". An unclosed or unknown placeholder is a parse error.
     */
    public static String formatName(String pattern, String firstName, String lastName, String middleName)
            throws java.text.ParseException {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '{') {
                sb.append(c);
                i++;
                continue;
            }
            int end = pattern.indexOf('}', i);
            if (end < 0)
                throw new java.text.ParseException("Unclosed placeholder in " + pattern, i);
            String token = pattern.substring(i + 1, end);
            String suffix = "";
            int bar = token.indexOf('|');
            if (bar >= 0) {
                suffix = token.substring(bar + 1);
                token = token.substring(0, bar);
            }
            String value;
            switch (token) {
                case "FF": value = nz(firstName); break;
                case "LL": value = nz(lastName); break;
                case "MM": value = nz(middleName); break;
                case "F": value = initial(firstName); break;
                case "L": value = initial(lastName); break;
                case "M": value = initial(middleName); break;
                default: throw new java.text.ParseException("Unknown placeholder {" + token + "} in " + pattern, i);
            }
            if (!value.isEmpty())
                sb.append(value).append(suffix);
            i = end + 1;
        }
        return sb.toString().trim().replaceAll("\\s+", " ");
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String initial(String s) {
        return s == null || s.isEmpty() ? "" : String.valueOf(s.charAt(0));
    }
}
