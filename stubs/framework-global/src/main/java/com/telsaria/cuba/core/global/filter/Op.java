/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global.filter;

/** Comparison operations of filter clauses. */
public enum Op {
    EQUAL("="), IN("in"), NOT_IN("not in"), NOT_EQUAL("<>"), GREATER(">"), GREATER_OR_EQUAL(">="), LESSER("<"),
    LESSER_OR_EQUAL("<="), CONTAINS("like"), DOES_NOT_CONTAIN("not like"), NOT_EMPTY("is not null"),
    STARTS_WITH("like"), ENDS_WITH("like"), DATE_INTERVAL("");

    private final String text;

    Op(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getId() {
        return name();
    }
}
