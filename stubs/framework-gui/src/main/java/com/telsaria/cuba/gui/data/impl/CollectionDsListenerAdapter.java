/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.CollectionDatasourceListener;

import java.util.List;

/** A collection datasource listener doing nothing; subclasses override what they need. */
public class CollectionDsListenerAdapter<T extends Entity> implements CollectionDatasourceListener<T> {

    @Override
    public void collectionChanged(CollectionDatasource ds, Operation operation, List<T> items) {
    }
}
