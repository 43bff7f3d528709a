/* Stand-in for the framework (yarg): UNO interface queries, written from the project's callers. */
package com.telsaria.yarg.formatters.impl.doc;

import com.sun.star.uno.UnoRuntime;

/** Casts a UNO object to one of its interfaces. */
public final class UnoConverter {

    private UnoConverter() {
    }

    public static <T> T as(Class<T> type, Object object) {
        return UnoRuntime.queryInterface(type, object);
    }
}
