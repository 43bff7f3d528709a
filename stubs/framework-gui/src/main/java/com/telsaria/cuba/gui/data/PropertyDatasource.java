/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data;

import com.telsaria.cuba.core.entity.Entity;

/** A datasource of an entity's property (a reference or a collection) whose master is the entity's datasource. */
public interface PropertyDatasource<T extends Entity> extends NestedDatasource<T> {
}
