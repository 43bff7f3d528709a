/* Stand-in for the framework's client-tier DataManager (the web client's and the portal's), written from the project's
   callers; not the maker's code. */
package com.telsaria.cuba.client.sys;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.KeyValueEntity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.ValueLoadContext;
import com.telsaria.cuba.core.global.View;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

/** The client tier's DataManager: every call goes to the middleware's DataService (the remote proxy). */
@Component(DataManager.NAME)
public class DataManagerClientImpl implements DataManager {

    protected DataService dataService() {
        return AppBeans.get(DataService.NAME);
    }

    @Nullable
    @Override
    public <E extends Entity> E load(LoadContext<E> context) {
        return dataService().load(context);
    }

    @Override
    public <E extends Entity> List<E> loadList(LoadContext<E> context) {
        return dataService().loadList(context);
    }

    @Override
    public long getCount(LoadContext<? extends Entity> context) {
        return dataService().getCount(context);
    }

    @Override
    public List<KeyValueEntity> loadValues(ValueLoadContext context) {
        // Unlike the framework's client DataManager, which passes value queries on to the
        // middleware's DataService, this stub always throws.
        throw new UnsupportedOperationException("The middleware's DataService loads no scalar values");
    }

    @Override
    public <E extends Entity> E reload(E entity, String viewName) {
        Metadata metadata = AppBeans.get(Metadata.NAME);
        return reload(entity, metadata.getViewRepository().getView(entity.getClass(), viewName));
    }

    @Override
    public <E extends Entity> E reload(E entity, View view) {
        @SuppressWarnings("unchecked")
        LoadContext<E> context = new LoadContext<>((Class<E>) entity.getClass());
        context.setId(entity.getId());
        context.setView(view);
        return load(context);
    }

    @Override
    public Set<Entity> commit(CommitContext context) {
        return dataService().commit(context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends Entity> E commit(E entity, @Nullable View view) {
        CommitContext context = new CommitContext();
        context.addInstanceToCommit(entity, view);
        Set<Entity> stored = commit(context);
        // The framework returns the stored instance that equals the given entity. This stub takes
        // whichever instance the set yields first, which differs only when the commit returns more
        // than one.
        return stored.isEmpty() ? null : (E) stored.iterator().next();
    }

    @Override
    public <E extends Entity> E commit(E entity) {
        return commit(entity, (View) null);
    }

    @Override
    public void remove(Entity entity) {
        CommitContext context = new CommitContext();
        context.addInstanceToRemove(entity);
        commit(context);
    }
}
