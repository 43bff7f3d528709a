/*
 * Loads, counts and commits entities for external callers with security checks switched off. Each
 * public method first marks its context as not requiring authorization. It then resolves the data
 * store for the entity's meta class through StoreFactory. The store call runs inside
 * executeUnsecured, which sets the constraint-disabling flag to true for that call.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.app.DataStore;
import com.telsaria.cuba.core.app.StoreFactory;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.security.app.Authenticated;
import com.telsaria.thesis.core.sys.ThesisPersistenceSecurityImpl;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.springframework.stereotype.Service;

/**
 * Provides access to entities by external services.<br/>
 * Skips all constraints and security rules defined in platform or application.
 */
@Service("thesis_UnsecuredDataService")
public class UnsecuredDataServiceBean implements UnsecuredDataService {
    @Inject
    protected StoreFactory storeFactory;

    @Inject
    protected Metadata metadata;

    /**
     * Maps the context's meta class to its original class through Metadata, then to a store name.
     * requireNonNull throws NullPointerException when no class is found, so a context for an
     * unknown entity fails before any store is touched.
     */
    protected DataStore getDataStore(LoadContext<?> lc) {
        return storeFactory.get(metadata.getTools()
                .getStoreName(Objects.requireNonNull(metadata.getClass(lc.getMetaClass()))));
    }

    @Override
    @Authenticated
    @Nullable
    public <E extends Entity> E load(LoadContext<E> context) {
        context.setAuthorizationRequired(false); // unsecured request
        return executeUnsecured(() -> getDataStore(context).load(context));
    }

    @Override
    @Authenticated
    public <E extends Entity> List<E> loadList(LoadContext<E> context) {
        context.setAuthorizationRequired(false); // unsecured request
        return executeUnsecured(() -> getDataStore(context).loadList(context));
    }

    @Override
    @Authenticated
    public long getCount(LoadContext<? extends Entity> context) {
        context.setAuthorizationRequired(false); // unsecured request
        return executeUnsecured(() -> getDataStore(context).getCount(context));
    }

    /**
     * Unlike the load methods, the store is chosen from entityClz, not from the commit context, so
     * every entity in the context is committed to that one store.
     */
    @Override
    @Authenticated
    public Set<Entity> commit(CommitContext context, Class<? extends Entity> entityClz) {
        context.setAuthorizationRequired(false); // unsecured request
        return executeUnsecured(() -> storeFactory.get(metadata.getTools().getStoreName(Objects.requireNonNull(metadata.getClass(entityClz))))
                .commit(context));
    }

    /**
     * Passes true and the supplier to DISABLE_CONSTRAINTS_STORAGE.with and returns what the
     * supplier yields, so the supplier runs with the constraint-disabling flag set.
     */
    protected <T> T executeUnsecured(Supplier<T> supplier) {
        return ThesisPersistenceSecurityImpl.DISABLE_CONSTRAINTS_STORAGE.with(true, supplier);
    }
}
