/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.contracts.Id;

import java.util.List;
import java.util.Optional;

/** Loads entities of a class through the DataManager, set up step by step: dataManager.load(Foo.class).query(...).list(). */
public class FluentLoader<E extends Entity> {

    protected final DataManager dataManager;
    protected final LoadContext<E> loadContext;

    public FluentLoader(DataManager dataManager, Class<E> entityClass) {
        this.dataManager = dataManager;
        this.loadContext = new LoadContext<>(entityClass);
    }

    /** Loads by a JPQL query (without it, every instance of the class). */
    public FluentLoader<E> query(String queryString) {
        loadContext.setQueryString(queryString);
        return this;
    }

    public FluentLoader<E> parameter(String name, Object value) {
        if (loadContext.getQuery() == null) {
            throw new IllegalStateException("No query to set a parameter of");
        }
        loadContext.getQuery().setParameter(name, value);
        return this;
    }

    public FluentLoader<E> view(String viewName) {
        loadContext.setView(viewName);
        return this;
    }

    /** Loads with a view built by the given step, e.g. {@code b -> b.addView("_local").add("design", "_local")}. */
    public FluentLoader<E> view(java.util.function.Consumer<ViewBuilder> viewBuildStep) {
        ViewBuilder builder = ViewBuilder.of(loadContext.getEntityClass());
        viewBuildStep.accept(builder);
        loadContext.setView(builder.build());
        return this;
    }

    public List<E> list() {
        if (loadContext.getQuery() == null) {
            String entityName = AppBeans.<Metadata>get(Metadata.NAME).getClassNN(loadContext.getEntityClass()).getName();
            loadContext.setQueryString("select e from " + entityName + " e");
        }
        return dataManager.loadList(loadContext);
    }

    /** Loads one entity by its id. */
    public static class ById<E extends Entity<K>, K> {
        protected final DataManager dataManager;
        protected final LoadContext<E> loadContext;

        public ById(DataManager dataManager, Id<E, K> id) {
            this.dataManager = dataManager;
            this.loadContext = new LoadContext<>(id.getEntityClass()).setId(id.getValue());
        }

        public ById<E, K> view(String viewName) {
            loadContext.setView(viewName);
            return this;
        }

        /** The entity, or empty if there is none with this id (or it is not readable). */
        public Optional<E> optional() {
            return Optional.ofNullable(dataManager.load(loadContext));
        }
    }
}
