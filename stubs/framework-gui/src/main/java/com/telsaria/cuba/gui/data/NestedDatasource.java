/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data;

import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.entity.Entity;

/** A datasource that shows a property of its master datasource's item. */
public interface NestedDatasource<T extends Entity> extends Datasource<T> {

    void setup(String id, Datasource masterDs, String property);

    Datasource getMaster();

    MetaProperty getProperty();
}
