/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data;

import com.telsaria.cuba.core.entity.Entity;

/** A datasource whose one item shows the dynamic attributes of the main datasource's item. */
public interface RuntimePropsDatasource<T extends Entity> extends Datasource<T> {

    /** The datasource whose item's dynamic attributes are shown. */
    Datasource getMainDs();
}
