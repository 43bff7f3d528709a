/*
 * Group datasource whose refresh runs in the background through an AsyncDatasourceHolder when the
 * holder says an async refresh is due, and through the inherited synchronous path otherwise. The
 * public before/after refresh and load hooks expose the superclass steps so the holder can run
 * them around its task. Suspension and cancellation are adapted so grouping and the in-refresh
 * flag stay consistent with background loads.
 */
package com.telsaria.thesis.web.ui.common.datasources;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.gui.data.impl.TsGroupDatasourceImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class AsyncGroupDatasourceImpl<T extends Entity<K>, K> extends TsGroupDatasourceImpl<T, K> implements AsyncDatasource<T>, AsyncDatasourceImplementation<T, K> {

    protected AsyncDatasourceHolder<T, K> holder = new AsyncDatasourceHolder<T, K>(this);

    @Override
    public Boolean isBackgroundLoadEnabled() {
        return holder.isBackgroundLoadEnabled();
    }

    @Override
    public void refresh(Map<String, Object> params) {
        // A refresh arriving while a background load is pending is dropped, not queued.
        if (holder.isInAsyncRefresh()) {
            return;
        }
        if (!holder.isAsyncRefreshNeeded()) {
            super.refresh(params);
        } else {
            holder.refresh(params);
        }
    }

    @Override
    public void addListener(AsyncValueListener listener) {
        holder.addListener(listener);
    }

    @Override
    public void removeListener(AsyncValueListener listener) {
        holder.removeListener(listener);
    }

    @Override
    public Collection beforeRefresh(Map<String, Object> parameters) {
        return super.beforeRefresh(parameters);
    }

    @Override
    public void afterRefresh(Map<String, Object> parameters, Collection prevIds) {
        super.afterRefresh(parameters, prevIds);
    }

    @Override
    public LoadContext beforeLoadData(Map<String, Object> params) {
        return super.beforeLoadData(params);
    }

    @Override
    public void afterLoadData(Map<String, Object> params, LoadContext context, Collection<T> entities) {
        super.afterLoadData(params, context, entities);
    }

    @Override
    public void setSuspended(boolean suspended) {
        // Suspension is handled here only while the next refresh would go to the background; once
        // a load is running or has been created, the superclass logic applies.
        if (holder.isAsyncRefreshNeeded() && !holder.isInAsyncRefresh()) {
            boolean wasSuspended = this.suspended;
            this.suspended = suspended;

            if (wasSuspended && !suspended && refreshOnResumeRequired) {
                // Grouping is redone only after the async result has arrived, and the listener
                // removes itself so it acts on this one load only.
                addListener(new AsyncValueListener<T>() {
                    @Override
                    public void entitiesLoaded(Collection<T> result) {
                        if (!getGroupProperties().isEmpty()) {
                            groupBy(getGroupProperties().toArray());

                            fireCollectionChanged(CollectionDatasource.Operation.REFRESH, Collections.emptyList());
                        }
                        removeListener(this);
                    }
                });
                // This branch does not call super.setSuspended, so the refresh on resume is
                // started here.
                refresh();
            }
        } else {
            super.setSuspended(suspended);
        }
    }

    @Override
    public void setAsyncRefreshNeeded() {
        holder.setAsyncRefreshNeeded();
    }

    @Override
    public void resetAsyncRefreshNeededState(boolean isResetAsyncRefreshNeeded) {
        holder.resetAsyncRefreshNeededState(isResetAsyncRefreshNeeded);
    }

    @Override
    public boolean cancelLoad() {
        // Datasource is cleared when the load is cancelled
        clear();
        // Reset before cancelling so a later refresh is not dropped by the in-refresh check; the
        // task stays set, so that refresh is synchronous unless setAsyncRefreshNeeded is called.
        holder.setInAsyncRefresh(false);
        return holder.cancelLoad();
    }
}
