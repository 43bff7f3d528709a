/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global.filter;

import com.telsaria.cuba.core.global.QueryTransformer;
import com.telsaria.cuba.core.global.QueryTransformerFactory;

import java.util.Collection;
import java.util.Map;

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

    /**
     * The query with the where-clause of this filter added: the clauses whose every parameter has a value (a
     * non-empty one for collections) in {@code paramValues}, keyed by the full parameter name
     * ({@code prefix$path}), joined by their and/or, with their joins; the query as given when no clause applies.
     */
    public String processQuery(String query, Map<String, Object> paramValues) {
        Condition applied = root == null ? null : copyApplicable(root, paramValues);
        String where = applied == null ? "" : new FilterJpqlGenerator().generateJpql(applied);
        if (where == null || where.trim().isEmpty()) {
            return query;
        }
        QueryTransformer transformer = QueryTransformerFactory.createTransformer(query);
        java.util.Set<String> joins = new java.util.LinkedHashSet<>();
        collectJoins(applied, joins);
        if (joins.isEmpty()) {
            transformer.addWhere(where);
        } else {
            transformer.addJoinAndWhere(String.join(" ", joins), where);
        }
        return transformer.getResult();
    }

    /** The joins the applied clauses need (a clause's {@code join}, e.g. {@code left join {E}.assignments a}), each once. */
    protected void collectJoins(Condition condition, java.util.Set<String> joins) {
        if (condition instanceof Clause) {
            String join = ((Clause) condition).getJoin();
            if (join != null && !join.trim().isEmpty()) {
                joins.add(join.trim());
            }
        } else {
            for (Condition child : condition.getConditions()) {
                collectJoins(child, joins);
            }
        }
    }

    /** The parameters of all clauses of the filter. */
    public java.util.Set<ParameterInfo> getParameters() {
        java.util.Set<ParameterInfo> result = new java.util.LinkedHashSet<>();
        collectParameters(root, result);
        return result;
    }

    protected void collectParameters(Condition condition, java.util.Set<ParameterInfo> result) {
        if (condition instanceof Clause) {
            result.addAll(((Clause) condition).getQueryParameters());
        } else if (condition != null) {
            for (Condition child : condition.getConditions()) {
                collectParameters(child, result);
            }
        }
    }

    protected Condition copyApplicable(Condition condition, Map<String, Object> paramValues) {
        if (condition instanceof Clause) {
            for (ParameterInfo info : ((Clause) condition).getQueryParameters()) {
                Object value = paramValues.get(info.getType().getPrefix() + "$" + info.getPath());
                if (value == null || (value instanceof Collection && ((Collection) value).isEmpty())
                        || (value instanceof String && ((String) value).isEmpty())) {
                    return null;
                }
            }
            return condition;
        }
        if (condition instanceof LogicalCondition) {
            LogicalCondition copy = new LogicalCondition(condition.getName(), ((LogicalCondition) condition).getOperation());
            for (Condition child : condition.getConditions()) {
                Condition c = copyApplicable(child, paramValues);
                if (c != null) {
                    copy.getConditions().add(c);
                }
            }
            return copy.getConditions().isEmpty() ? null : copy;
        }
        return null;
    }
}
