/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.contracts.Id;

import java.util.Optional;

/** Loading through a {@link DataManager} step by step. */
public class FluentLoader {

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
