/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.model.impl;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.model.CollectionContainer;
import com.telsaria.cuba.gui.model.CollectionLoader;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Loads by the data manager: the query with those of its parameters the query names. */
public class CollectionLoaderImpl<E> implements CollectionLoader<E> {

    protected final DataManager dataManager;
    protected CollectionContainer<E> container;
    protected String query;
    protected String viewName;
    /**
     * No setter assigns this field in this stub, so it stays 0 and load() never limits the rows,
     * unlike the framework's collection loader, which has setMaxResults.
     */
    protected int maxResults;
    protected final Map<String, Object> parameters = new LinkedHashMap<>();

    public CollectionLoaderImpl(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    @Override
    public CollectionContainer<E> getContainer() {
        return container;
    }

    @Override
    public void setContainer(CollectionContainer<E> container) {
        this.container = container;
    }

    @Override
    public int getMaxResults() {
        return maxResults;
    }

    @Override
    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    @Override
    public void setView(String viewName) {
        this.viewName = viewName;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void load() {
        if (container == null || query == null) {
            throw new IllegalStateException("A loader needs a container and a query");
        }
        LoadContext<Entity> context = new LoadContext<>(container.getEntityMetaClass());
        if (viewName != null) {
            context.setView(viewName);
        }
        LoadContext.Query q = context.setQueryString(query);
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            if (Pattern.compile(":" + Pattern.quote(entry.getKey()) + "\\b").matcher(query).find()) {
                q.setParameter(entry.getKey(), entry.getValue());
            }
        }
        if (maxResults > 0) {
            q.setMaxResults(maxResults);
        }
        // The loaded list goes straight into the container, because this stub fires no pre-load or
        // post-load events and merges nothing into a data context, as the framework's loader does.
        List<Entity> list = dataManager.loadList(context);
        if (container instanceof CollectionContainerImpl) {
            ((CollectionContainerImpl<E>) container).setItems((List<E>) list);
        } else {
            container.getItems().clear();
            container.getItems().addAll((List<E>) list);
        }
    }
}
