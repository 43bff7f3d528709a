/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes query transformers and parsers. They work on the text of a query of the form
 * {@code select ... from Entity alias [join ...] [where ...] [group by ...] [order by ...]}.
 */
@org.springframework.stereotype.Component("cuba_QueryTransformerFactory")
public class QueryTransformerFactory {

    private static final Pattern FROM = Pattern.compile("(?i)\\bfrom\\s+([\\w$.]+)\\s+(?:as\\s+)?(\\w+)");
    private static final Pattern PARAM = Pattern.compile(":([\\w$.]+)");

    /**
     * The transformer of the query: the core tier's prototype bean "cuba_QueryTransformer" (made with the
     * "cuba_DomainModel" bean and the query) where the context has them, else one on the query's text.
     */
    public static QueryTransformer createTransformer(String query) {
        if (com.telsaria.cuba.core.sys.AppContext.getApplicationContext() != null
                && AppBeans.containsBean("cuba_QueryTransformer") && AppBeans.containsBean("cuba_DomainModel"))
            return AppBeans.getPrototype("cuba_QueryTransformer", AppBeans.get("cuba_DomainModel"), query);
        return new RegexTransformer(query);
    }

    /** A transformer that works on the text of the query. */
    public static QueryTransformer createTextTransformer(String query) {
        return new RegexTransformer(query);
    }

    public static QueryParser createParser(String query) {
        return new RegexTransformer(query);
    }

    public QueryTransformer transformer(String query) {
        return createTransformer(query);
    }

    /** Position of the first top-level (outside parentheses and quotes) occurrence of the keyword, or -1. */
    static int topLevelIndex(String query, String keyword, int from) {
        int depth = 0;
        boolean quoted = false;
        String lower = query.toLowerCase();
        for (int i = from; i < query.length(); i++) {
            char c = query.charAt(i);
            if (c == '\'')
                quoted = !quoted;
            else if (!quoted && c == '(')
                depth++;
            else if (!quoted && c == ')')
                depth--;
            else if (!quoted && depth == 0 && lower.startsWith(keyword, i)
                    && (i == 0 || Character.isWhitespace(query.charAt(i - 1)))
                    && (i + keyword.length() >= query.length() || Character.isWhitespace(query.charAt(i + keyword.length()))))
                return i;
        }
        return -1;
    }

    static class RegexTransformer implements QueryTransformer, QueryParser {

        private String query;
        private final Set<String> addedParams = new HashSet<>();

        RegexTransformer(String query) {
            this.query = query.trim();
        }

        private Matcher from() {
            Matcher m = FROM.matcher(query);
            if (!m.find())
                throw new IllegalArgumentException("Unable to find the entity of the query: " + query);
            return m;
        }

        @Override
        public String getEntityName() {
            return from().group(1);
        }

        @Override
        public String getEntityAlias() {
            return from().group(2);
        }

        @Override
        public String getEntityAlias(String targetEntity) {
            Matcher m = FROM.matcher(query);
            while (m.find()) {
                if (m.group(1).equals(targetEntity)) {
                    return m.group(2);
                }
            }
            return null;
        }

        @Override
        public boolean isEntitySelect(String targetEntity) {
            return targetEntity != null && targetEntity.equals(getEntityName())
                    && query.toLowerCase().matches("select\\s+(distinct\\s+)?" + getEntityAlias().toLowerCase() + "\\s+from.*");
        }

        private int tailStart(int from) {
            int result = query.length();
            for (String kw : new String[]{"group by", "order by", "having"}) {
                int i = topLevelIndex(query, kw, from);
                if (i >= 0 && i < result)
                    result = i;
            }
            return result;
        }

        private void collectParams(String clause) {
            Matcher m = PARAM.matcher(clause);
            while (m.find())
                addedParams.add(m.group(1));
        }

        @Override
        public void addWhere(String where) {
            addWhereAsIs(where.replace("{E}", getEntityAlias()));
        }

        @Override
        public void addWhereAsIs(String where) {
            collectParams(where);
            int fromEnd = from().end();
            int whereIdx = topLevelIndex(query, "where", fromEnd);
            if (whereIdx < 0) {
                int tail = tailStart(fromEnd);
                query = query.substring(0, tail).trim() + " where (" + where + ")" + (tail < query.length() ? " " + query.substring(tail) : "");
            } else {
                int tail = tailStart(whereIdx);
                String existing = query.substring(whereIdx + "where".length(), tail).trim();
                query = query.substring(0, whereIdx) + "where (" + existing + ") and (" + where + ")"
                        + (tail < query.length() ? " " + query.substring(tail) : "");
            }
        }

        @Override
        public void addJoinAndWhere(String join, String where) {
            String alias = getEntityAlias();
            String joinText = join.replace("{E}", alias).trim();
            collectParams(joinText);
            int fromEnd = from().end();
            int whereIdx = topLevelIndex(query, "where", fromEnd);
            int insertAt = whereIdx >= 0 ? whereIdx : tailStart(fromEnd);
            String before = query.substring(0, insertAt).trim();
            String sep = joinText.startsWith(",") ? "" : " ";
            query = before + sep + joinText + (insertAt < query.length() ? " " + query.substring(insertAt) : "");
            if (where != null && !where.trim().isEmpty())
                addWhere(where);
        }

        @Override
        public void replaceWithCount() {
            String alias = getEntityAlias();
            int fromIdx = from().start();
            String rest = query.substring(fromIdx);
            int order = topLevelIndex(rest, "order by", 0);
            if (order >= 0)
                rest = rest.substring(0, order).trim();
            query = "select count(" + alias + ") " + rest;
        }

        @Override
        public Set<String> getAddedParams() {
            return addedParams;
        }

        @Override
        public String getResult() {
            return query;
        }
    }
}
