/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter;

import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.model.BaseCollectionLoader;

/** The logic of the generic filter component: its conditions, the filter entities, applying them to the data. */
public interface FilterDelegate {

    String NAME = "cuba_FilterDelegate";

    Filter getFilter();

    void setFilter(Filter filter);

    CollectionDatasource getDatasource();

    void setDatasource(CollectionDatasource datasource);

    BaseCollectionLoader getDataLoader();

    void setMaxResults(int maxResults);

    /** Applies the conditions and reloads; false when the conditions are not valid. */
    boolean apply(boolean isNewWindow);

    void setFilterEntity(com.telsaria.cuba.security.entity.FilterEntity filterEntity);

    /** Loads the component's saved filters and applies the default one. */
    default void loadFiltersAndApplyDefault() {
    }
}
