/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.sys;

import java.util.ArrayList;
import java.util.List;

/** Component paths: "frame.component" parts, where a part in square brackets may itself hold dots. */
public final class ValuePathHelper {

    private ValuePathHelper() {
    }

    /** The parts of a path: "a.[b.c].d" gives a, b.c, d. */
    public static String[] parse(String path) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        boolean bracketed = false;
        for (char c : path.toCharArray()) {
            if (c == '[' && part.length() == 0) {
                bracketed = true;
            } else if (c == ']' && bracketed) {
                bracketed = false;
            } else if (c == '.' && !bracketed) {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString());
        return parts.toArray(new String[0]);
    }

    /** The path of the parts: a part with a dot goes in square brackets. */
    public static String format(String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(parts[i].contains(".") ? "[" + parts[i] + "]" : parts[i]);
        }
        return sb.toString();
    }
}
