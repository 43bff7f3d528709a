/*
 * Reads entities on behalf of screens by routing single loads, list loads, counts and the reload
 * variants through UnsecuredDataService instead of the inherited loading. Each reload builds a
 * LoadContext from an entity's meta-class and id, then hands it to the service. loadValues stays
 * on the inherited path. secure() hands callers a plain GenericDataSupplier for calls that should
 * not go through the service.
 */
package com.telsaria.thesis.web.app;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.KeyValueEntity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.ValueLoadContext;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.data.impl.GenericDataSupplier;
import com.telsaria.thesis.core.app.UnsecuredDataService;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UnsecuredReadDataSupplier extends GenericDataSupplier {

    /**
     * Looked up by bean name when the object is constructed, so every call below shares this one
     * service reference.
     */
    protected UnsecuredDataService unsecuredDataService = AppBeans.get("thesis_UnsecuredDataService");

    @Override
    public <E extends Entity> E reload(E entity, String viewName) {
        // The cast to E is unchecked. If the service finds nothing, whatever it returns is passed
        // straight back.
        return (E) unsecuredDataService.load(new LoadContext(entity.getMetaClass()).setId(entity.getId())
                .setView(viewName));
    }

    @Override
    public <E extends Entity> E reload(E entity, View view) {
        return (E) unsecuredDataService.load(new LoadContext(entity.getMetaClass()).setId(entity.getId()).setView(view));
    }

    /**
     * A null metaClass falls back to the entity's own meta-class. A non-null one lets the reload
     * target a different meta-class with the same id.
     */
    @Override
    public <E extends Entity> E reload(E entity, View view, @Nullable MetaClass metaClass) {
        return (E) unsecuredDataService.load(new LoadContext(Optional.ofNullable(metaClass).orElse(entity.getMetaClass()))
                        .setId(entity.getId()).setView(view)
        );
    }

    public <E extends Entity> E reload(E entity, View view, @Nullable MetaClass metaClass, boolean loadDynamicAttributes) {
        return (E) unsecuredDataService.load(new LoadContext(Optional.ofNullable(metaClass).orElse(entity.getMetaClass()))
                        .setId(entity.getId())
                        .setLoadDynamicAttributes(loadDynamicAttributes)
                        .setView(view)
        );
    }

    /**
     * Delegates to the parent, so value queries do not go through unsecuredDataService.
     */
    @Override
    public List<KeyValueEntity> loadValues(ValueLoadContext context) {
        return super.loadValues(context);
    }

    @Nullable
    @Override
    public <E extends Entity> E load(LoadContext<E> context) {
        return unsecuredDataService.load(context);
    }

    @Nonnull
    @Override
    public <E extends Entity> List<E> loadList(LoadContext<E> context) {
        return unsecuredDataService.loadList(context);
    }

    /**
     * Returns whatever count the service computes for the context.
     */
    public long getCount(LoadContext<? extends Entity> context) {
        return unsecuredDataService.getCount(context);
    }

    /**
     * Each call creates a new plain GenericDataSupplier, so loads made through the returned object
     * use the inherited loading rather than unsecuredDataService.
     */
    public DataManager secure() {
        return new GenericDataSupplier();
    }
}
