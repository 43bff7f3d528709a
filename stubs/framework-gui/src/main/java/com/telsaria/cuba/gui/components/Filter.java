/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.model.BaseCollectionLoader;

/** The generic filter of a list: conditions applied to a datasource or a data loader. */
public interface Filter extends Component, Component.BelongToFrame, Component.HasCaption {

    String NAME = "filter";

    CollectionDatasource getDatasource();

    void setDatasource(CollectionDatasource datasource);

    /** The list the filter's results are shown in. */
    Component getApplyTo();

    void setApplyTo(Component applyTo);

    BaseCollectionLoader getDataLoader();

    void setMaxResults(int maxResults);

    /** Applies the conditions and reloads; false when the conditions are not valid. */
    boolean apply(boolean isNewWindow);

    /** Makes the saved filter the current one (its conditions are read from its XML). */
    void setFilterEntity(com.telsaria.cuba.security.entity.FilterEntity filterEntity);

    /** Loads the component's saved filters and applies the default one (once the screen is loaded). */
    default void loadFiltersAndApplyDefault() {
    }
}
