/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global.filter;

import java.util.ArrayList;
import java.util.List;

/** Turns a filter condition tree into a JPQL where-fragment. */
public abstract class AbstractJpqlGenerator {

    public String generateJpql(Condition condition) {
        if (condition instanceof LogicalCondition) {
            LogicalCondition lc = (LogicalCondition) condition;
            List<String> parts = new ArrayList<>();
            for (Condition c : lc.getConditions()) {
                String jpql = generateJpql(c);
                if (jpql != null && !jpql.isEmpty()) {
                    parts.add(jpql);
                }
            }
            if (parts.isEmpty()) {
                return "";
            }
            return parts.size() == 1 ? parts.get(0)
                    : "(" + parts.stream().map(p -> "(" + p + ")").collect(java.util.stream.Collectors.joining(" " + lc.getOperation().getId() + " ")) + ")";
        }
        if (condition instanceof Clause) {
            return generateClauseText((Clause) condition);
        }
        return "";
    }

    protected abstract String generateClauseText(Clause clause);
}
