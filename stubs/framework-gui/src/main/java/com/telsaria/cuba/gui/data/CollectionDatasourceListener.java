/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data;

import com.telsaria.cuba.core.entity.Entity;

import java.util.List;

/** The older form of a collection datasource's change listener: told of each change of its rows. */
public interface CollectionDatasourceListener<T extends Entity> {

    /** What changed (the same kinds as {@link CollectionDatasource.Operation}). */
    enum Operation {
        REFRESH, CLEAR, ADD, REMOVE, UPDATE
    }

    void collectionChanged(CollectionDatasource ds, Operation operation, List<T> items);
}
