/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global.filter;

/** How the children of a logical condition join. */
public enum LogicalOp {
    AND("and"), OR("or");

    private final String id;

    LogicalOp(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static LogicalOp fromString(String s) {
        for (LogicalOp op : values()) {
            if (op.id.equalsIgnoreCase(s)) {
                return op;
            }
        }
        throw new IllegalArgumentException("Unknown logical operation " + s);
    }
}
