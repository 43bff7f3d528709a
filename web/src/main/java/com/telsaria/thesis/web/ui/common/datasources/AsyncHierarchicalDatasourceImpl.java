/*
 * Hierarchical datasource that hands refresh to an AsyncDatasourceHolder when a background load is
 * due and otherwise uses the inherited synchronous refresh. The public before/after hooks let the
 * holder call the superclass refresh and load steps around its background task. Unlike the group
 * variant, suspension is left entirely to the superclass.
 */
package com.telsaria.thesis.web.ui.common.datasources;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.thesis.gui.data.impl.TsHierarchicalDatasourceImpl;

import java.util.Collection;
import java.util.Map;

public class AsyncHierarchicalDatasourceImpl<T extends Entity<K>, K> extends TsHierarchicalDatasourceImpl<T, K> implements AsyncDatasource<T>, AsyncDatasourceImplementation<T, K> {

    protected AsyncDatasourceHolder<T, K> holder = new AsyncDatasourceHolder<T, K>(this);

    @Override
    public Boolean isBackgroundLoadEnabled() {
        return holder.isBackgroundLoadEnabled();
    }

    @Override
    public void refresh(Map<String, Object> params) {
        // Calls made while a background load is pending return without effect.
        if (holder.isInAsyncRefresh()) {
            return;
        }
        // After one async load the holder keeps its task, so this path stays synchronous until
        // setAsyncRefreshNeeded or the reset flag clears it.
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
        // Cleared before cancelling so the next refresh is not swallowed by the in-refresh check.
        holder.setInAsyncRefresh(false);
        return holder.cancelLoad();
    }
}
