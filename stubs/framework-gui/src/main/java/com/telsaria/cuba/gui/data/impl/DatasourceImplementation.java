/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;

import java.util.Collection;
import java.util.Set;

/** The inner side of a datasource, used by its context and by the datasources nested in it. */
public interface DatasourceImplementation<T extends Entity> extends Datasource<T> {

    void initialized();

    void valid();

    Datasource getParent();

    void setParent(Datasource datasource);

    void committed(Set<Entity> entities);

    void modified(T item);

    Collection<T> getItemsToCreate();

    Collection<T> getItemsToUpdate();

    Collection<T> getItemsToDelete();

    void setDsContext(DsContext dsContext);

    void clearCommitLists();
}
