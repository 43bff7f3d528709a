/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global.filter;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds the {@code :prefix$name} parameters of a query and of its filter. */
public final class ParametersHelper {

    private static final Pattern PARAM = Pattern.compile(":(\\(\\?i\\))?((ds|component|param|session|custom)\\$[\\w.$]+)");

    private ParametersHelper() {
    }

    public static ParameterInfo[] parseQuery(String query, QueryFilter filter) {
        Set<ParameterInfo> infos = new LinkedHashSet<>();
        if (query != null) {
            Matcher m = PARAM.matcher(query);
            while (m.find()) {
                infos.add(ParameterInfo.parse(m.group(2), m.group(1) != null));
            }
        }
        if (filter != null && filter.getRoot() != null) {
            collect(filter.getRoot(), infos);
        }
        return infos.toArray(new ParameterInfo[0]);
    }

    /** The parameters of the query text alone. */
    public static Set<ParameterInfo> parseQuery(String query) {
        Set<ParameterInfo> infos = new LinkedHashSet<>();
        if (query != null) {
            Matcher m = PARAM.matcher(query);
            while (m.find()) {
                infos.add(ParameterInfo.parse(m.group(2), m.group(1) != null));
            }
        }
        return infos;
    }

    private static void collect(Condition condition, Set<ParameterInfo> infos) {
        if (condition instanceof Clause) {
            infos.addAll(((Clause) condition).getQueryParameters());
        }
        for (Condition c : condition.getConditions()) {
            collect(c, infos);
        }
    }
}
