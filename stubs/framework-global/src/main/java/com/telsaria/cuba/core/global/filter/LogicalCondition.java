/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global.filter;

/** An AND/OR of child conditions. */
public class LogicalCondition extends Condition {

    private final LogicalOp operation;

    public LogicalCondition(String name, LogicalOp operation) {
        super(name);
        this.operation = operation;
    }

    public LogicalOp getOperation() {
        return operation;
    }
}
