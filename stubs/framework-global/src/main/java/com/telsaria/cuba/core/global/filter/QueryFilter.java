/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global.filter;

import org.dom4j.Element;

/** A condition tree added to a datasource's query: read from a {@code <filter>} element or built in code. */
public class QueryFilter {

    protected final Condition root;

    public QueryFilter(Condition root) {
        this.root = root;
    }

    /** Reads {@code <and>}/{@code <or>} elements and their {@code <c>} clauses. */
    public QueryFilter(Element element) {
        Element first = element.elements().isEmpty() ? null : element.elements().get(0);
        this.root = first == null ? new LogicalCondition("root", LogicalOp.AND) : read(first);
    }

    protected Condition read(Element element) {
        String n = element.getName();
        if ("and".equals(n) || "or".equals(n)) {
            LogicalCondition lc = new LogicalCondition(element.attributeValue("name", n), LogicalOp.fromString(n));
            for (Element child : element.elements()) {
                lc.getConditions().add(read(child));
            }
            return lc;
        }
        return new Clause(element.attributeValue("name", ""), element.getTextTrim(), null, null, null);
    }

    public Condition getRoot() {
        return root;
    }
}
