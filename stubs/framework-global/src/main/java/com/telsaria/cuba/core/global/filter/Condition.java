/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global.filter;

import java.util.ArrayList;
import java.util.List;

/** A node of a query filter's condition tree. */
public abstract class Condition implements Cloneable {

    protected String name;
    protected List<Condition> conditions = new ArrayList<>();

    protected Condition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }
}
