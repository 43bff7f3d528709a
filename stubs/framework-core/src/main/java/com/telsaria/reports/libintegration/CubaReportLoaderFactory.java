/* Stand-in for the framework (reports core tier): the data loaders of report data sets, written from the project's callers. */
package com.telsaria.reports.libintegration;

import com.telsaria.chile.core.model.Instance;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.yarg.loaders.ReportDataLoader;
import com.telsaria.yarg.loaders.factory.ReportLoaderFactory;
import com.telsaria.yarg.structure.BandData;
import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The loaders of the data set types (the type's name in lower case): "sql" and "jpql" run the query with its
 * {@code :name} parameters taken from the run's parameters (an entity as its id in SQL); "groovy" runs the
 * script with the parameters and {@code parentBand} bound and takes the list of maps it returns; "single" and
 * "multi" take the entity (entities) of the parameter the query names, one row each of its properties.
 */
public class CubaReportLoaderFactory implements ReportLoaderFactory {

    protected static final Pattern PARAM_PATTERN = Pattern.compile("(?<![:\\w]):(\\w+)");
    protected static final Pattern ALIAS_PATTERN = Pattern.compile("(?is).*\\s+as\\s+(\\w+)\\s*");

    @Override
    public ReportDataLoader createDataLoader(String loaderType) {
        switch (loaderType.toLowerCase(Locale.ROOT)) {
            case "sql":
                return this::loadSql;
            case "jpql":
                return this::loadJpql;
            case "groovy":
                return this::loadGroovy;
            case "single":
                return (query, parentBand, params) -> params.get(query) == null ? new ArrayList<>()
                        : new ArrayList<>(Collections.singletonList(entityRow(params.get(query))));
            case "multi":
                return (query, parentBand, params) -> {
                    List<Map<String, Object>> rows = new ArrayList<>();
                    Object value = params.get(query);
                    if (value != null) {
                        for (Object entity : (Collection<?>) value) {
                            rows.add(entityRow(entity));
                        }
                    }
                    return rows;
                };
            default:
                throw new IllegalArgumentException("No data loader for type " + loaderType);
        }
    }

    protected List<Map<String, Object>> loadSql(String query, BandData parentBand, Map<String, Object> params) {
        MapSqlParameterSource source = new MapSqlParameterSource();
        for (String name : paramNames(query)) {
            Object value = params.get(name);
            source.addValue(name, value instanceof Entity ? ((Entity<?>) value).getId() : value);
        }
        Persistence persistence = AppBeans.get(Persistence.class);
        return new NamedParameterJdbcTemplate(persistence.getDataSource()).queryForList(query, source);
    }

    protected List<Map<String, Object>> loadJpql(String query, BandData parentBand, Map<String, Object> params) {
        Persistence persistence = AppBeans.get(Persistence.class);
        List<?> result = persistence.callInTransaction(em -> {
            Query q = em.createQuery(query);
            for (String name : paramNames(query)) {
                q.setParameter(name, params.get(name));
            }
            return q.getResultList();
        });
        List<String> names = selectedNames(query);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object row : result) {
            Object[] values = row instanceof Object[] ? (Object[]) row : new Object[]{row};
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < values.length; i++) {
                map.put(i < names.size() ? names.get(i) : "col" + (i + 1), values[i]);
            }
            rows.add(map);
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> loadGroovy(String script, BandData parentBand, Map<String, Object> params) {
        Binding binding = new Binding();
        binding.setVariable("params", params);
        binding.setVariable("parentBand", parentBand);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            binding.setVariable(entry.getKey(), entry.getValue());
        }
        Object result = new GroovyShell(binding).evaluate(script);
        return result == null ? new ArrayList<>() : new ArrayList<>((Collection<Map<String, Object>>) result);
    }

    /**
     * The values of the entity's properties by name; a stored entity is read from the database (a client's copy
     * holds only its screen's view).
     */
    protected Map<String, Object> entityRow(Object entity) {
        Metadata metadata = AppBeans.get(Metadata.class);
        return AppBeans.get(Persistence.class).callInTransaction(em -> {
            Object stored = metadata.getTools().isPersistent(entity.getClass())
                    ? em.find(entity.getClass(), ((Entity<?>) entity).getId()) : null;
            Instance source = (Instance) (stored != null ? stored : entity);
            Map<String, Object> row = new LinkedHashMap<>();
            for (MetaProperty property : metadata.getClassNN(entity.getClass()).getProperties()) {
                row.put(property.getName(), source.getValue(property.getName()));
            }
            return row;
        });
    }

    /** The names of the query's {@code :name} parameters. */
    protected Set<String> paramNames(String query) {
        Set<String> names = new LinkedHashSet<>();
        Matcher m = PARAM_PATTERN.matcher(query);
        while (m.find()) {
            names.add(m.group(1));
        }
        return names;
    }

    /** The names of the selected columns: their "as" alias, else the last part of their path. */
    protected List<String> selectedNames(String query) {
        String lower = query.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("select") + "select".length();
        int end = lower.indexOf(" from ", start);
        String clause = query.substring(start, end < 0 ? query.length() : end).trim();
        if (clause.toLowerCase(Locale.ROOT).startsWith("distinct ")) {
            clause = clause.substring("distinct ".length());
        }
        List<String> names = new ArrayList<>();
        int depth = 0;
        int from = 0;
        for (int i = 0; i <= clause.length(); i++) {
            char c = i < clause.length() ? clause.charAt(i) : ',';
            if (c == '(') depth++;
            if (c == ')') depth--;
            if (c == ',' && depth == 0) {
                String item = clause.substring(from, i).trim();
                Matcher m = ALIAS_PATTERN.matcher(item);
                names.add(m.matches() ? m.group(1) : item.substring(item.lastIndexOf('.') + 1));
                from = i + 1;
            }
        }
        return names;
    }
}
