/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.data.options;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.data.Options;
import com.telsaria.cuba.gui.data.CollectionDatasource;

import java.util.stream.Stream;

/** The entities of a collection datasource as options. */
public class DatasourceOptions<E extends Entity<K>, K> implements Options<E> {

    protected final CollectionDatasource<E, K> datasource;

    public DatasourceOptions(CollectionDatasource<E, K> datasource) {
        this.datasource = datasource;
    }

    public CollectionDatasource<E, K> getDatasource() {
        return datasource;
    }

    @Override
    public Stream<E> getOptions() {
        return datasource.getItems().stream();
    }
}
