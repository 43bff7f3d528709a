/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.SoftDelete;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.QueryTransformer;
import com.telsaria.cuba.core.global.QueryTransformerFactory;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.jpql.QueryTree;
import com.telsaria.cuba.core.sys.jpql.tree.FromNode;
import com.telsaria.cuba.core.sys.jpql.tree.IdentificationVariableNode;
import com.telsaria.cuba.core.global.View;

import javax.annotation.Nullable;
import javax.persistence.FlushModeType;
import javax.persistence.TemporalType;
import org.apache.commons.lang.time.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A query of {@link EntityManagerImpl}: parameters are kept until it runs, then handed to the JPA query.
 * An entity parameter of a JPQL query stays the entity; a native query gets its id. With soft deletion on,
 * a JPQL select leaves out the soft-deleted instances of the entities it selects from; native queries run as written.
 */
public class QueryImpl<T> implements TypedQuery<T> {

    private final javax.persistence.EntityManager em;
    private final boolean isNative;
    private final Class<T> resultClass;
    private String queryString;
    private final Map<Object, Object> parameters = new LinkedHashMap<>();
    private final Map<Object, TemporalType> temporalTypes = new LinkedHashMap<>();
    private final List<View> views = new ArrayList<>();
    private Integer maxResults;
    private Integer firstResult;
    private boolean cacheable;
    private FlushModeType flushMode;
    private javax.persistence.LockModeType lockMode;
    private java.util.function.BooleanSupplier beforeRun;
    private java.util.function.BooleanSupplier softDeletion;

    public QueryImpl(javax.persistence.EntityManager em, String queryString, boolean isNative, Class<T> resultClass) {
        this.em = em;
        this.queryString = queryString;
        this.isNative = isNative;
        this.resultClass = resultClass;
    }

    /** What runs before the query does (the entity manager's flush, so its entity listeners fire); false: nothing flushed. */
    QueryImpl<T> beforeRun(java.util.function.BooleanSupplier beforeRun) {
        this.beforeRun = beforeRun;
        return this;
    }

    /** Whether soft-deleted instances are left out (the entity manager's flag when the query runs). */
    QueryImpl<T> softDeletion(java.util.function.BooleanSupplier softDeletion) {
        this.softDeletion = softDeletion;
        return this;
    }

    /**
     * The JPQL select with {@code alias.deleteTs is null} added for each range variable of the from clause whose
     * entity is {@link SoftDelete}; other statements, and queries that cannot be read so, as they are.
     */
    private String softDeletionQuery(String query) {
        if (softDeletion == null || !softDeletion.getAsBoolean() || query == null
                || !query.trim().toLowerCase().startsWith("select"))
            return query;
        try {
            Metadata metadata = AppBeans.get(Metadata.class);
            FromNode from = new QueryTree(null, query).getAstFromNode();
            StringBuilder where = new StringBuilder();
            for (Object child : from != null && from.getChildren() != null ? from.getChildren() : List.of()) {
                if (!(child instanceof IdentificationVariableNode))
                    continue;
                IdentificationVariableNode variable = (IdentificationVariableNode) child;
                MetaClass metaClass = metadata.getClass(variable.getEntityName());
                if (metaClass != null && SoftDelete.class.isAssignableFrom(metaClass.getJavaClass()))
                    where.append(where.length() > 0 ? " and " : "").append(variable.getVariableName()).append(".deleteTs is null");
            }
            if (where.length() == 0)
                return query;
            QueryTransformer transformer = QueryTransformerFactory.createTextTransformer(query);
            transformer.addWhereAsIs(where.toString());
            return transformer.getResult();
        } catch (RuntimeException e) {
            return query;
        }
    }

    private static final Pattern ENTITY_NAME = Pattern.compile("\\b[a-z]+\\$\\w+\\b");
    private static final Map<String, String> RUNNABLE = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The query as written, or with the extending entities' names where only they have a property it reads
     * (sec$Role's adGroupName is ts$Role's); tried apart from the transaction, whose query would roll it back.
     */
    private String runnable(String jpql) {
        String effective = extendedJoins(effectiveEntityNames(jpql));
        if (effective == null || effective.equals(jpql))
            return jpql;
        return RUNNABLE.computeIfAbsent(jpql, q -> {
            javax.persistence.EntityManager probe = em.getEntityManagerFactory().createEntityManager();
            try {
                probe.createQuery(q);
                return q;
            } catch (IllegalArgumentException e) {
                return effective;
            } finally {
                probe.close();
            }
        });
    }

    private static final Pattern RANGE_VARIABLE = Pattern.compile("\\b([a-z]+\\$\\w+)\\s+(?:as\\s+)?(\\w+)");
    private static final Pattern JOIN_PATH = Pattern.compile("(?i)\\bjoin\\s+(\\w+)\\.(\\w+)\\s+(?:as\\s+)?(\\w+)");

    /**
     * Joins of a reference whose entity is extended read the extending entity (treat), whose properties the query
     * may test (a card's roles are ts$CardRole, whose readonly is read by the users' removal).
     */
    static String extendedJoins(String query) {
        if (query == null || !query.contains("$"))
            return query;
        Metadata metadata = AppBeans.get(Metadata.class);
        Map<String, MetaClass> aliases = new LinkedHashMap<>();
        Matcher range = RANGE_VARIABLE.matcher(query);
        while (range.find()) {
            MetaClass metaClass = metadata.getClass(range.group(1));
            if (metaClass != null)
                aliases.put(range.group(2), metaClass);
        }
        Matcher join = JOIN_PATH.matcher(query);
        StringBuffer result = new StringBuffer();
        while (join.find()) {
            MetaClass owner = aliases.get(join.group(1));
            com.telsaria.chile.core.model.MetaProperty property = owner == null ? null : owner.getProperty(join.group(2));
            String replacement = join.group();
            if (property != null && property.getRange().isClass()) {
                MetaClass target = property.getRange().asClass();
                MetaClass effective = metadata.getExtendedEntities().getEffectiveMetaClass(target);
                aliases.put(join.group(3), effective);
                if (!effective.equals(target))
                    replacement = "join treat(" + join.group(1) + "." + join.group(2) + " as " + effective.getName()
                            + ") " + join.group(3);
            }
            join.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        return join.appendTail(result).toString();
    }

    /** The entity names of a JPQL query (outside its string literals) as the entities that extend them. */
    private String effectiveEntityNames(String query) {
        if (query == null || !query.contains("$"))
            return query;
        Metadata metadata = AppBeans.get(Metadata.class);
        StringBuilder result = new StringBuilder();
        String[] parts = query.split("'", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                result.append('\'');
            if (i % 2 == 1) {
                result.append(parts[i]);
                continue;
            }
            Matcher matcher = ENTITY_NAME.matcher(parts[i]);
            StringBuffer part = new StringBuffer();
            while (matcher.find()) {
                MetaClass metaClass = metadata.getClass(matcher.group());
                String name = metaClass == null ? matcher.group()
                        : metadata.getExtendedEntities().getEffectiveMetaClass(metaClass).getName();
                matcher.appendReplacement(part, Matcher.quoteReplacement(name));
            }
            result.append(matcher.appendTail(part));
        }
        return result.toString();
    }

    private static final Pattern LEFT_JOIN = Pattern.compile("(?i)\\bleft\\s+(?:outer\\s+)?join\\s+(\\w+\\.\\w+)\\s+(?:as\\s+)?(\\w+)");

    /**
     * EclipseLink makes an inner join of a reference path tested for null once the query left-joins that path, which
     * drops the rows the left join keeps: such a test (in the where and order by clauses) reads the join's variable.
     */
    static String outerJoinedNullTests(String jpql) {
        int where = jpql == null ? -1 : jpql.toLowerCase().indexOf(" where ");
        if (where < 0)
            where = jpql == null ? -1 : jpql.toLowerCase().lastIndexOf(" order by ");
        if (where < 0)
            return jpql;
        String rest = jpql.substring(where);
        Matcher join = LEFT_JOIN.matcher(jpql.substring(0, where));
        while (join.find()) {
            rest = rest.replaceAll("(?i)\\b" + Pattern.quote(join.group(1)) + "\\s+is\\s+(not\\s+)?null",
                    Matcher.quoteReplacement(join.group(2) + ".id is ") + "$1null");
        }
        return jpql.substring(0, where) + rest;
    }

    private static final Pattern NOT_NULL_TESTED_PATH = Pattern.compile("(?i)\\b(\\w+)\\.(\\w+)\\.\\w+\\s+is\\s+not\\s+null");

    /**
     * EclipseLink makes an inner join of a reference navigated in the where clause, which drops the rows whose
     * reference is null also where an or reads it only once it is tested
     * ({@code c.id = :card or c.procFamily.card is not null and c.procFamily.card.id = :card}): a reference whose
     * property is tested for not null is left-joined after its range variable, and read through the join's variable
     * (where the query so made runs: not for an embedded property).
     */
    private String leftJoined(String jpql) {
        String joined = notNullTestedPaths(jpql);
        if (joined == null || joined.equals(jpql))
            return jpql;
        return LEFT_JOINED.computeIfAbsent(jpql, q -> {
            javax.persistence.EntityManager probe = em.getEntityManagerFactory().createEntityManager();
            try {
                probe.createQuery(joined);
                return joined;
            } catch (IllegalArgumentException e) {
                return q;
            } finally {
                probe.close();
            }
        });
    }

    private static final Map<String, String> LEFT_JOINED = new java.util.concurrent.ConcurrentHashMap<>();

    static String notNullTestedPaths(String jpql) {
        if (jpql == null)
            return null;
        String result = jpql;
        java.util.Set<String> joined = new java.util.HashSet<>();
        Matcher test = NOT_NULL_TESTED_PATH.matcher(jpql);
        while (test.find()) {
            String path = test.group(1) + "." + test.group(2);
            Matcher range = Pattern.compile("\\b[a-z]+\\$\\w+\\s+(?:as\\s+)?" + test.group(1) + "\\b").matcher(result);
            if (!joined.add(path) || !range.find() || Pattern.compile("(?i)\\bjoin\\s+" + Pattern.quote(path) + "\\b").matcher(result).find())
                continue;
            String variable = test.group(1) + "_" + test.group(2);
            result = result.substring(0, range.end()) + " left join " + path + " " + variable
                    + result.substring(range.end()).replaceAll("\\b" + Pattern.quote(path) + "\\.", variable + ".");
        }
        return result;
    }

    private static final Pattern DATE_MACRO =
            Pattern.compile("@(dateBefore|dateAfter|dateEquals|today)\\(\\s*([\\w.]+)\\s*(?:,\\s*:(\\w+)\\s*)?\\)");

    /**
     * The JPQL date macros as conditions on the start of a day, whose values join the parameters:
     * {@code @dateBefore(field, :p)} (before p's day), {@code @dateAfter(field, :p)} (on or after p's day),
     * {@code @dateEquals(field, :p)} (on p's day), {@code @today(field)}; a parameter read only by them is dropped.
     */
    private String dateMacros(String query, Map<Object, Object> params) {
        if (query == null || !query.contains("@"))
            return query;
        Matcher matcher = DATE_MACRO.matcher(query);
        StringBuffer result = new StringBuffer();
        java.util.Set<String> read = new java.util.HashSet<>();
        while (matcher.find()) {
            String field = matcher.group(2);
            if (matcher.group(3) != null)
                read.add(matcher.group(3));
            Date day = DateUtils.truncate(matcher.group(3) == null
                    ? AppBeans.get(TimeSource.class).currentTimestamp() : (Date) params.get(matcher.group(3)), Calendar.DATE);
            String start = "dateMacro" + params.size();
            params.put(start, day);
            String condition = "dateBefore".equals(matcher.group(1)) ? field + " < :" + start
                    : "dateAfter".equals(matcher.group(1)) ? field + " >= :" + start : null;
            if (condition == null) {
                params.put(start + "_end", DateUtils.addDays(day, 1));
                condition = "(" + field + " >= :" + start + " and " + field + " < :" + start + "_end)";
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(condition));
        }
        matcher.appendTail(result);
        read.removeIf(name -> Pattern.compile(":" + name + "\\b").matcher(result).find());
        params.keySet().removeAll(read);
        return betweenMacros(result.toString(), params);
    }

    private static final Pattern BETWEEN_MACRO = Pattern.compile(
            "@between\\(\\s*([\\w.]+)\\s*,\\s*now\\s*([+-]\\s*\\d+)?\\s*,\\s*now\\s*([+-]\\s*\\d+)?\\s*,\\s*(year|month|day|hour|minute|second)\\s*\\)");

    /**
     * {@code @between(field, now-N, now+M, unit)}: the field from the start of the unit N units before the current
     * one to the start of the unit M units after it (excluded), e.g. {@code @between(d, now-1, now, day)} is yesterday.
     */
    private String betweenMacros(String query, Map<Object, Object> params) {
        Matcher matcher = BETWEEN_MACRO.matcher(query);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            int unit = new int[]{Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND}[
                    java.util.List.of("year", "month", "day", "hour", "minute", "second").indexOf(matcher.group(4))];
            Date now = DateUtils.truncate(AppBeans.get(TimeSource.class).currentTimestamp(), unit);
            String start = "betweenMacro" + params.size();
            params.put(start, add(now, unit, matcher.group(2)));
            params.put(start + "_end", add(now, unit, matcher.group(3)));
            matcher.appendReplacement(result, Matcher.quoteReplacement(
                    "(" + matcher.group(1) + " >= :" + start + " and " + matcher.group(1) + " < :" + start + "_end)"));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static Date add(Date date, int unit, String signed) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(unit, signed == null ? 0 : Integer.parseInt(signed.replaceAll("\\s|\\+", "")));
        return calendar.getTime();
    }

    @Override
    public javax.persistence.Query getDelegate() {
        boolean unflushed = beforeRun != null && flushMode != FlushModeType.COMMIT && !beforeRun.getAsBoolean();
        javax.persistence.Query query;
        Map<Object, Object> parameters = new LinkedHashMap<>(this.parameters);
        if (isNative)
            query = resultClass != null && Entity.class.isAssignableFrom(resultClass)
                    ? em.createNativeQuery(queryString, resultClass) : em.createNativeQuery(queryString);
        else {
            String jpql = leftJoined(runnable(outerJoinedNullTests(emptyCollectionConditions(softDeletionQuery(dateMacros(queryString, parameters))))));
            query = resultClass != null ? em.createQuery(jpql, resultClass) : em.createQuery(jpql);
        }
        for (Map.Entry<Object, Object> entry : parameters.entrySet()) {
            Object value = entry.getValue();
            if (!isNative && isEmptyCollection(value))
                continue;
            if (isNative && value instanceof Entity)
                value = ((Entity) value).getId();
            TemporalType temporalType = temporalTypes.get(entry.getKey());
            if (entry.getKey() instanceof Integer) {
                if (temporalType != null)
                    query.setParameter((Integer) entry.getKey(), (Date) value, temporalType);
                else
                    bind(query, entry.getKey(), value);
            } else {
                if (temporalType != null)
                    query.setParameter((String) entry.getKey(), (Date) value, temporalType);
                else
                    bind(query, entry.getKey(), value);
            }
        }
        if (maxResults != null)
            query.setMaxResults(maxResults);
        if (firstResult != null)
            query.setFirstResult(firstResult);
        if (flushMode != null || unflushed)
            query.setFlushMode(unflushed ? FlushModeType.COMMIT : flushMode);
        if (lockMode != null)
            query.setLockMode(lockMode);
        if (cacheable)
            query.setHint("eclipselink.query-results-cache", "true");
        return query;
    }

    private static boolean isEmptyCollection(Object value) {
        return value instanceof java.util.Collection && ((java.util.Collection<?>) value).isEmpty();
    }

    /**
     * A condition {@code x in :p} on an empty collection selects nothing and {@code x not in :p} everything: the
     * database refuses an empty {@code in ()}. Those parameters are then not bound.
     */
    private String emptyCollectionConditions(String jpql) {
        for (Map.Entry<Object, Object> entry : parameters.entrySet()) {
            if (entry.getKey() instanceof String && isEmptyCollection(entry.getValue())) {
                String param = ":" + java.util.regex.Pattern.quote((String) entry.getKey()) + "(?![\\w$])";
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[\\w.]+\\s+(not\\s+)?in\\s*(?:\\(\\s*"
                        + param + "\\s*\\)|" + param + ")").matcher(jpql);
                StringBuffer sb = new StringBuffer();
                while (m.find())
                    m.appendReplacement(sb, m.group(1) != null ? "1 = 1" : "1 = 0");
                m.appendTail(sb);
                jpql = sb.toString();
            }
        }
        return jpql;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<T> getResultList() {
        List<T> result = getDelegate().getResultList();
        fetchViews(result);
        return result;
    }

    /** The views set on the query are loaded now (a named view as the repository has it; an unknown one loads nothing). */
    private void fetchViews(List<?> result) {
        for (View view : views) {
            View fetched = view;
            if (view.getProperties().isEmpty() && view.getName() != null) {
                Metadata metadata = AppBeans.get(Metadata.class);
                fetched = metadata.getViewRepository().findView(metadata.getClass(view.getEntityClass()), view.getName());
            }
            AppBeans.get(EntityFetcher.class).fetch(result, fetched, java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>()));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getSingleResult() {
        T result = (T) getDelegate().getSingleResult();
        fetchViews(java.util.Collections.singletonList(result));
        return result;
    }

    @Nullable
    @Override
    public T getFirstResult() {
        Integer savedMax = maxResults;
        maxResults = 1;
        try {
            List<T> list = getResultList();
            return list.isEmpty() ? null : list.get(0);
        } finally {
            maxResults = savedMax;
        }
    }

    @Override
    public int executeUpdate() {
        return getDelegate().executeUpdate();
    }

    @Override
    public TypedQuery<T> setMaxResults(int maxResult) {
        this.maxResults = maxResult;
        return this;
    }

    @Override
    public TypedQuery<T> setFirstResult(int startPosition) {
        this.firstResult = startPosition;
        return this;
    }

    /**
     * Binds the value; an entity (or entities) where the query expects another type, e.g. an id compared, is bound as
     * its id (their ids). The expected type is read from the query's parameters: a refused value would mark the
     * transaction for rollback.
     */
    private static void bind(javax.persistence.Query query, Object key, Object value) {
        // an enumeration's value is its id, as its column holds it
        if (value instanceof com.telsaria.chile.core.datatypes.impl.EnumClass) {
            value = ((com.telsaria.chile.core.datatypes.impl.EnumClass<?>) value).getId();
        } else if (value instanceof java.util.Collection && !((java.util.Collection<?>) value).isEmpty()
                && ((java.util.Collection<?>) value).stream()
                        .allMatch(v -> v instanceof com.telsaria.chile.core.datatypes.impl.EnumClass)) {
            value = ((java.util.Collection<?>) value).stream()
                    .map(v -> ((com.telsaria.chile.core.datatypes.impl.EnumClass<?>) v).getId())
                    .collect(java.util.stream.Collectors.toList());
        }
        Class<?> expected = null;
        if (value instanceof Entity || value instanceof java.util.Collection) {
            for (javax.persistence.Parameter<?> parameter : query.getParameters()) {
                if (key instanceof Integer ? key.equals(parameter.getPosition()) : key.equals(parameter.getName()))
                    expected = parameter.getParameterType();
            }
        }
        if (expected != null && value instanceof Entity && !expected.isInstance(value)) {
            value = ((Entity) value).getId();
        } else if (expected != null && value instanceof java.util.Collection && !((java.util.Collection<?>) value).isEmpty()) {
            java.util.Collection<?> values = (java.util.Collection<?>) value;
            Class<?> type = expected;
            if (values.stream().allMatch(v -> v instanceof Entity && !type.isInstance(v)))
                value = values.stream().map(v -> ((Entity) v).getId()).collect(java.util.stream.Collectors.toList());
        }
        if (key instanceof Integer)
            query.setParameter((Integer) key, value);
        else
            query.setParameter((String) key, value);
    }

    @Override
    public TypedQuery<T> setParameter(String name, Object value) {
        parameters.put(name, value);
        return this;
    }

    @Override
    public TypedQuery<T> setParameter(String name, Object value, boolean implicitConversions) {
        return setParameter(name, implicitConversions && value instanceof Entity ? ((Entity) value).getId() : value);
    }

    @Override
    public TypedQuery<T> setParameter(String name, Date value, TemporalType temporalType) {
        parameters.put(name, value);
        temporalTypes.put(name, temporalType);
        return this;
    }

    @Override
    public TypedQuery<T> setParameter(int position, Object value) {
        parameters.put(position, value);
        return this;
    }

    @Override
    public TypedQuery<T> setParameter(int position, Object value, boolean implicitConversions) {
        return setParameter(position, implicitConversions && value instanceof Entity ? ((Entity) value).getId() : value);
    }

    @Override
    public TypedQuery<T> setParameter(int position, Date value, TemporalType temporalType) {
        parameters.put(position, value);
        temporalTypes.put(position, temporalType);
        return this;
    }

    @Override
    public TypedQuery<T> setParameters(Map<String, Object> parameters) {
        this.parameters.putAll(parameters);
        return this;
    }

    @Override
    public TypedQuery<T> setView(@Nullable View view) {
        views.clear();
        if (view != null)
            views.add(view);
        return this;
    }

    @Override
    public TypedQuery<T> setView(Class<? extends Entity> entityClass, String viewName) {
        return setView(new View(entityClass, viewName));
    }

    @Override
    public TypedQuery<T> setViewName(String viewName) {
        return setView(new View(resultClass, viewName));
    }

    @Override
    public TypedQuery<T> addView(View view) {
        views.add(view);
        return this;
    }

    @Override
    public TypedQuery<T> addViewName(String viewName) {
        return addView(new View(resultClass, viewName));
    }

    @Override
    public TypedQuery<T> addView(Class<? extends Entity> entityClass, String viewName) {
        return addView(new View(entityClass, viewName));
    }

    @Override
    public TypedQuery<T> setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
        return this;
    }

    @Override
    public TypedQuery<T> setFlushMode(FlushModeType flushMode) {
        this.flushMode = flushMode;
        return this;
    }

    @Override
    public TypedQuery<T> setLockMode(javax.persistence.LockModeType lockMode) {
        this.lockMode = lockMode;
        return this;
    }

    @Override
    public TypedQuery<T> setQueryString(String queryString) {
        this.queryString = queryString;
        return this;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }
}
