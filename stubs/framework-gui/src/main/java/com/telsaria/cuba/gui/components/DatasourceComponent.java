/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.gui.data.Datasource;

/** A component bound to a property of a datasource's item. */
public interface DatasourceComponent<V> extends Component, HasValue<V> {

    Datasource getDatasource();

    MetaProperty getMetaProperty();

    MetaPropertyPath getMetaPropertyPath();

    void setDatasource(Datasource datasource, String property);
}
