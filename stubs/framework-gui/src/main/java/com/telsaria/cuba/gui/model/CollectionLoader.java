/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.model;

/** Loads the entities of a query (with its parameters and view) into a collection container. */
public interface CollectionLoader<E> extends BaseCollectionLoader {

    void setContainer(CollectionContainer<E> container);

    void setQuery(String query);

    void setParameter(String name, Object value);

    void setView(String viewName);

    /** Runs the query and puts the result into the container. */
    void load();
}
