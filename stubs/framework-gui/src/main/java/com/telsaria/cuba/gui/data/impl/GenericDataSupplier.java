/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.data.DataSupplier;

import java.util.List;
import java.util.Set;

/** The data supplier of the screens: hands everything on to the application's data manager. */
public class GenericDataSupplier implements DataSupplier {

    protected DataManager dataManager() {
        return AppBeans.get(DataManager.NAME);
    }

    @Override
    public <T extends Entity> T newInstance(MetaClass metaClass) {
        Metadata metadata = AppBeans.get(Metadata.NAME);
        return (T) metadata.create(metaClass);
    }

    @Override
    public <E extends Entity> E load(LoadContext<E> context) {
        return dataManager().load(context);
    }

    @Override
    public <E extends Entity> List<E> loadList(LoadContext<E> context) {
        return dataManager().loadList(context);
    }

    @Override
    public java.util.List<com.telsaria.cuba.core.entity.KeyValueEntity> loadValues(
            com.telsaria.cuba.core.global.ValueLoadContext context) {
        return dataManager().loadValues(context);
    }

    @Override
    public long getCount(LoadContext<? extends Entity> context) {
        return dataManager().getCount(context);
    }

    @Override
    public <E extends Entity> E reload(E entity, String viewName) {
        return dataManager().reload(entity, viewName);
    }

    @Override
    public <E extends Entity> E reload(E entity, View view) {
        return dataManager().reload(entity, view);
    }

    @Override
    public Set<Entity> commit(CommitContext context) {
        return dataManager().commit(context);
    }

    @Override
    public <E extends Entity> E commit(E entity) {
        return dataManager().commit(entity);
    }

    @Override
    public <E extends Entity> E commit(E entity, View view) {
        return dataManager().commit(entity, view);
    }

    @Override
    public void remove(Entity entity) {
        dataManager().remove(entity);
    }
}
