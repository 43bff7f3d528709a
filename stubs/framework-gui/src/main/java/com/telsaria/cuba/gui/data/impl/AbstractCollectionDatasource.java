/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.filter.QueryFilter;
import com.telsaria.cuba.gui.FrameContext;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the query-driven collection datasources: the query, its filter and the parameters of the
 * last refresh. Query parameters are written {@code :prefix$name}: {@code custom$} from the refresh
 * parameters, {@code param$} from the screen parameters, {@code ds$} the current item of another
 * datasource, {@code component$} a component's value and {@code session$} a session attribute.
 */
public abstract class AbstractCollectionDatasource<T extends Entity<K>, K> extends DatasourceImpl<T>
        implements CollectionDatasource<T, K>, CollectionDatasource.SupportsRefreshMode<T, K> {

    protected static final Pattern PARAM_PATTERN = Pattern.compile(":((custom|param|ds|component|session)\\$([\\w.$]+))");

    protected String query;
    protected QueryFilter filter;
    protected int maxResults;
    protected boolean softDeletion = true;
    protected Map<String, Object> savedParameters = Collections.emptyMap();
    protected RefreshMode refreshMode = RefreshMode.ALWAYS;

    protected final List<CollectionChangeListener<? super T, K>> collectionChangeListeners = new ArrayList<>();

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public QueryFilter getQueryFilter() {
        return filter;
    }

    @Override
    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public void setQuery(String query, QueryFilter filter) {
        this.query = query;
        this.filter = filter;
    }

    @Override
    public void setQueryFilter(QueryFilter filter) {
        this.filter = filter;
    }

    @Override
    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    @Override
    public boolean isSoftDeletion() {
        return softDeletion;
    }

    @Override
    public void setSoftDeletion(boolean softDeletion) {
        this.softDeletion = softDeletion;
    }

    @Override
    public Map<String, Object> getLastRefreshParameters() {
        return savedParameters;
    }

    @Override
    public RefreshMode getRefreshMode() {
        return refreshMode;
    }

    @Override
    public void setRefreshMode(RefreshMode refreshMode) {
        this.refreshMode = refreshMode;
    }

    @Override
    public void addCollectionChangeListener(CollectionChangeListener<? super T, K> listener) {
        if (!collectionChangeListeners.contains(listener)) {
            collectionChangeListeners.add(listener);
        }
    }

    @Override
    public void removeCollectionChangeListener(CollectionChangeListener<? super T, K> listener) {
        collectionChangeListeners.remove(listener);
    }

    protected void fireCollectionChanged(Operation operation, List<T> items) {
        if (!listenersEnabled) {
            changedWhileSuspended = true;
            return;
        }
        CollectionChangeEvent<T, K> event = new CollectionChangeEvent<>(this, operation, items);
        for (CollectionChangeListener l : new ArrayList<>(collectionChangeListeners)) {
            l.collectionChanged(event);
        }
    }

    /** Whether the collection changed while its listeners were suspended. */
    protected boolean changedWhileSuspended;

    /** Listeners resumed after changes held back from them hear of those changes as one refresh. */
    @Override
    public void resumeListeners() {
        super.resumeListeners();
        if (changedWhileSuspended) {
            changedWhileSuspended = false;
            fireCollectionChanged(Operation.REFRESH, Collections.emptyList());
        }
    }

    /** The query's JPQL with {@code {E}} resolved and every prefixed parameter renamed to a plain one. */
    protected String getJpqlQuery() {
        String q = getFilteredQuery(savedParameters).replace("{E}", metaClass.getName());
        return PARAM_PATTERN.matcher(q).replaceAll(m -> ":" + m.group(2) + "_" + m.group(3).replace('.', '_').replace('$', '_'));
    }

    /** The values of the query's parameters, under the names {@link #getJpqlQuery()} gives them. */
    protected Map<String, Object> getQueryParameters(Map<String, Object> params) {
        return getQueryParameters(getFilteredQuery(params), params);
    }

    /**
     * The query with the where-clause of its filter: the clauses whose parameters have values (read as the
     * query's own parameters are).
     */
    protected String getFilteredQuery(Map<String, Object> params) {
        if (filter == null || query == null) {
            return query;
        }
        StringBuilder names = new StringBuilder();
        for (com.telsaria.cuba.core.global.filter.ParameterInfo info : filter.getParameters()) {
            names.append(" :").append(info.getType().getPrefix()).append('$').append(info.getPath());
        }
        Map<String, Object> flat = getQueryParameters(names.toString(), params == null ? Collections.emptyMap() : params);
        Map<String, Object> values = new HashMap<>();
        for (com.telsaria.cuba.core.global.filter.ParameterInfo info : filter.getParameters()) {
            String prefix = info.getType().getPrefix();
            values.put(prefix + "$" + info.getPath(),
                    flat.get(prefix + "_" + info.getPath().replace('.', '_').replace('$', '_')));
        }
        return filter.processQuery(metaClass == null ? query : query.replace("{E}", metaClass.getName()), values);
    }

    /** Whether the query names the current item of another datasource ({@code ds$id}) that has none: it selects nothing. */
    protected boolean lacksMasterItem() {
        Matcher m = PARAM_PATTERN.matcher(query == null ? "" : query);
        while (m.find()) {
            if ("ds".equals(m.group(2))) {
                String name = m.group(3);
                Datasource ds = dsContext == null ? null : dsContext.get(name.contains(".") ? name.substring(0, name.indexOf('.')) : name);
                if (ds != null && ds.getItem() == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The values of the parameters named in the text, under the names {@link #getJpqlQuery()} gives them. */
    protected Map<String, Object> getQueryParameters(String queryText, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        if (queryText == null) {
            return result;
        }
        Matcher m = PARAM_PATTERN.matcher(queryText);
        while (m.find()) {
            String prefix = m.group(2);
            String name = m.group(3);
            String key = prefix + "_" + name.replace('.', '_').replace('$', '_');
            Object value = null;
            switch (prefix) {
                case "custom":
                    value = params.get(name);
                    break;
                case "param": {
                    FrameContext fc = dsContext == null ? null : dsContext.getFrameContext();
                    value = fc == null ? params.get(name) : fc.getParams().get(name);
                    break;
                }
                case "component": {
                    FrameContext fc = dsContext == null ? null : dsContext.getFrameContext();
                    value = fc == null ? null : fc.getValue(name);
                    if (value == null) {
                        // the filter's parameters come with the refresh parameters under their full names
                        value = params.get(prefix + "$" + name);
                    }
                    break;
                }
                case "ds": {
                    String dsId = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
                    Datasource ds = dsContext == null ? null : dsContext.get(dsId);
                    Entity dsItem = ds == null ? null : ds.getItem();
                    if (dsItem != null) {
                        value = name.contains(".") ? dsItem.getValueEx(name.substring(name.indexOf('.') + 1)) : dsItem;
                    }
                    break;
                }
                case "session": {
                    UserSessionSource uss = AppBeans.get(UserSessionSource.NAME);
                    value = uss.getUserSession().getAttribute(name);
                    if (value == null && "userId".equals(name)) {
                        value = uss.getUserSession().getCurrentOrSubstitutedUser().getId();
                    } else if (value == null && "userLogin".equals(name)) {
                        value = uss.getUserSession().getCurrentOrSubstitutedUser().getLogin();
                    } else if (value == null && "userSessionId".equals(name)) {
                        value = uss.getUserSession().getId();
                    }
                    break;
                }
                default:
                    break;
            }
            if (value instanceof Entity) {
                value = ((Entity) value).getId();
            } else if (value instanceof com.telsaria.chile.core.datatypes.impl.EnumClass) {
                // an enum value as the id its column keeps
                value = ((com.telsaria.chile.core.datatypes.impl.EnumClass) value).getId();
            }
            result.put(key, value);
        }
        return result;
    }

    /** The values of the query's parameters under their full names ({@code component$genericFilter.x}, ...), as a query template reads them. */
    protected Map<String, Object> getTemplateParams(Map<String, Object> customParams) {
        Map<String, Object> result = new HashMap<>();
        if (query == null) {
            return result;
        }
        Map<String, Object> values = getQueryParameters(customParams);
        Matcher m = PARAM_PATTERN.matcher(query);
        while (m.find()) {
            result.put(m.group(1), values.get(m.group(2) + "_" + m.group(3).replace('.', '_').replace('$', '_')));
        }
        return result;
    }
}
