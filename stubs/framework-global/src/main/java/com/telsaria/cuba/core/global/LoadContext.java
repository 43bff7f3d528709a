/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.cuba.core.entity.Entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** What to load: an entity class, an id or a JPQL query with parameters, and a view. */
public class LoadContext<E extends Entity> implements Serializable {

    private final Class<E> entityClass;
    private Object id;
    private Query query;
    private View view;
    private String viewName;
    private boolean softDeletion = true;

    private final java.util.Map<String, Object> hints = new java.util.HashMap<>();

    /** Hints for the query (cache, fetch plan); none are needed by the data manager. */
    public java.util.Map<String, Object> getHints() {
        return hints;
    }

    public LoadContext<E> setHint(String name, Object value) {
        hints.put(name, value);
        return this;
    }

    public LoadContext(Class<E> entityClass) {
        this.entityClass = entityClass;
    }

    @SuppressWarnings("unchecked")
    public LoadContext(com.telsaria.chile.core.model.MetaClass metaClass) {
        this((Class<E>) (Class) metaClass.getJavaClass());
    }

    public static <E extends Entity> LoadContext<E> create(Class<E> entityClass) {
        return new LoadContext<>(entityClass);
    }

    public Class<E> getEntityClass() {
        return entityClass;
    }

    public Object getId() {
        return id;
    }

    public LoadContext<E> setId(Object id) {
        this.id = id;
        return this;
    }

    public Query getQuery() {
        return query;
    }

    public Query setQueryString(String queryString) {
        query = new Query(queryString);
        return query;
    }

    public LoadContext<E> setQuery(Query query) {
        this.query = query;
        return this;
    }

    /** The view set, or the one of the name set (from the view repository, once the application is up). */
    public View getView() {
        if (view == null && viewName != null && com.telsaria.cuba.core.sys.AppContext.getApplicationContext() != null)
            view = AppBeans.get(Metadata.class).getViewRepository().getView(entityClass, viewName);
        return view;
    }

    public String getViewName() {
        return view != null ? view.getName() : viewName;
    }

    public LoadContext<E> setView(View view) {
        this.view = view;
        return this;
    }

    /**
     * The view of that name, resolved at once in the caller's view repository where the application is up, so the
     * view itself travels with the request (the core does not know the client's views); else resolved when read.
     */
    public LoadContext<E> setView(String viewName) {
        this.viewName = viewName;
        if (com.telsaria.cuba.core.sys.AppContext.getApplicationContext() != null) {
            Metadata metadata = AppBeans.get(Metadata.class);
            view = metadata.getViewRepository().findView(metadata.getClass(entityClass), viewName);
        }
        return this;
    }

    /** Whether the row-level security of the current user applies to the load. */
    private boolean authorizationRequired;

    public boolean isAuthorizationRequired() {
        return authorizationRequired;
    }

    public LoadContext<E> setAuthorizationRequired(boolean authorizationRequired) {
        this.authorizationRequired = authorizationRequired;
        return this;
    }

    /** Whether the loaded entities get their dynamic attributes. */
    private boolean loadDynamicAttributes;

    public LoadContext<E> setLoadDynamicAttributes(boolean loadDynamicAttributes) {
        this.loadDynamicAttributes = loadDynamicAttributes;
        return this;
    }

    public boolean isLoadDynamicAttributes() {
        return loadDynamicAttributes;
    }

    public boolean isSoftDeletion() {
        return softDeletion;
    }

    public LoadContext<E> setSoftDeletion(boolean softDeletion) {
        this.softDeletion = softDeletion;
        return this;
    }

    protected boolean useSecurityConstraints = true;

    public LoadContext<E> setUseSecurityConstraints(boolean useSecurityConstraints) {
        this.useSecurityConstraints = useSecurityConstraints;
        return this;
    }

    /** A JPQL query with its named parameters. */
    public static class Query implements Serializable {
        private String queryString;
        private final Map<String, Object> parameters = new HashMap<>();
        private int firstResult;
        private int maxResults;

        public Query(String queryString) {
            this.queryString = queryString;
        }

        public String getQueryString() {
            return queryString;
        }

        public Query setQueryString(String queryString) {
            this.queryString = queryString;
            return this;
        }

        public Query setParameter(String name, Object value) {
            parameters.put(name, value);
            return this;
        }

        public Query setParameters(Map<String, Object> parameters) {
            this.parameters.putAll(parameters);
            return this;
        }

        public Map<String, Object> getParameters() {
            return parameters;
        }

        public int getFirstResult() {
            return firstResult;
        }

        public Query setFirstResult(int firstResult) {
            this.firstResult = firstResult;
            return this;
        }

        public int getMaxResults() {
            return maxResults;
        }

        public Query setMaxResults(int maxResults) {
            this.maxResults = maxResults;
            return this;
        }
    }

    /** The name of the loaded entity's meta-class. */
    public String getMetaClass() {
        return AppBeans.get(Metadata.class).getClassNN(entityClass).getName();
    }
}
