/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes parsers and transformers of JPQL queries of the form
 * {@code select <alias> from <entity> <alias> [join ...] [where ...] [order by ...]}. The alias
 * placeholder {E} in an added condition stands for the query's main alias.
 */
public final class QueryTransformerFactory {

    private static final Pattern FROM = Pattern.compile("(?i)\\bfrom\\s+([\\w$]+)\\s+(?:as\\s+)?(\\w+)");
    private static final Pattern PARAM = Pattern.compile(":([\\w$.]+)");

    private QueryTransformerFactory() {
    }

    public static QueryParser createParser(String query) {
        return new Parser(query);
    }

    public static QueryTransformer createTransformer(String query) {
        return new Transformer(query);
    }

    static class Parser implements QueryParser {
        protected final String query;
        protected final String entityName;
        protected final String alias;

        Parser(String query) {
            this.query = query;
            Matcher m = FROM.matcher(query);
            if (m.find()) {
                entityName = m.group(1);
                alias = m.group(2);
            } else {
                entityName = null;
                alias = null;
            }
        }

        @Override
        public String getEntityName() {
            return entityName;
        }

        @Override
        public String getEntityAlias() {
            return alias;
        }

        @Override
        public boolean isEntitySelect(String targetEntity) {
            return targetEntity != null && targetEntity.equals(entityName)
                    && query.trim().toLowerCase().matches("select\\s+(distinct\\s+)?" + alias.toLowerCase() + "\\s+from.*");
        }

        @Override
        public Set<String> getParamNames() {
            Set<String> names = new LinkedHashSet<>();
            Matcher m = PARAM.matcher(query);
            while (m.find()) {
                names.add(m.group(1));
            }
            return names;
        }
    }

    static class Transformer implements QueryTransformer {
        protected String query;
        protected final String alias;
        protected final Set<String> addedParams = new LinkedHashSet<>();

        Transformer(String query) {
            this.query = query;
            this.alias = new Parser(query).getEntityAlias();
        }

        protected int indexOfKeyword(String keyword) {
            Matcher m = Pattern.compile("(?i)\\b" + keyword + "\\b").matcher(query);
            return m.find() ? m.start() : -1;
        }

        protected int tailStart() {
            int order = indexOfKeyword("order\\s+by");
            int group = indexOfKeyword("group\\s+by");
            int tail = query.length();
            if (group >= 0) {
                tail = group;
            } else if (order >= 0) {
                tail = order;
            }
            return tail;
        }

        @Override
        public void addWhere(String where) {
            addWhereAsIs(alias == null ? where : where.replace("{E}", alias));
        }

        @Override
        public void addWhereAsIs(String where) {
            if (where == null || where.trim().isEmpty()) {
                return;
            }
            Matcher m = PARAM.matcher(where);
            while (m.find()) {
                addedParams.add(m.group(1));
            }
            int tail = tailStart();
            String head = query.substring(0, tail).trim();
            String rest = query.substring(tail);
            if (indexOfKeyword("where") >= 0 && indexOfKeyword("where") < tail) {
                query = head + " and (" + where + ") " + rest;
            } else {
                query = head + " where (" + where + ") " + rest;
            }
            query = query.trim();
        }

        @Override
        public void addJoinAndWhere(String join, String where) {
            int whereIdx = indexOfKeyword("where");
            int at = whereIdx >= 0 ? whereIdx : tailStart();
            String j = alias == null ? join : join.replace("{E}", alias);
            query = (query.substring(0, at).trim() + " " + j + " " + query.substring(at)).trim();
            addWhere(where);
        }

        @Override
        public void replaceWithCount() {
            int from = indexOfKeyword("from");
            int order = indexOfKeyword("order\\s+by");
            String body = order >= 0 ? query.substring(from, order) : query.substring(from);
            query = "select count(" + (alias == null ? "*" : alias) + ") " + body.trim();
        }

        @Override
        public String getResult() {
            return query;
        }

        @Override
        public Set<String> getAddedParams() {
            return addedParams;
        }
    }
}
