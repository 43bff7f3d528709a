package com.telsaria.thesis.web.ui.common.datasources;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.data.CollectionDatasource;

import java.util.Collection;
import java.util.Map;

/**
 * Splits a datasource refresh into parts before and after loading, so the loading in the middle
 * can run on a background task while the other parts run around it.
 */
public interface AsyncDatasourceImplementation<T extends Entity<K>, K> extends CollectionDatasource<T, K> {
    /**
     * First part of refresh(params: map) of datasources implementations
     * @param parameters input params from refresh(..)
     * @return previously loaded ids
     */
    Collection beforeRefresh(Map<String, Object> parameters);

    /**
     * Last part of refresh(params: map) of datasources implementations
     * @param parameters input params from refresh(..)
     * @param prevIds previously loaded ids
     */
    void afterRefresh(Map<String, Object> parameters, Collection prevIds);

    /**
     * First part of loadData(params: map) of datasources implementations
     * @param params input params from refresh(..)
     * @return load context to use in loadData
     */
    LoadContext beforeLoadData(Map<String, Object> params);

    /**
     * Last part of loadData(params: map) of datasources implementations
     * @param params input params from refresh(..)
     * @param context load context to use in loadData
     * @param entities loaded entities from loadData(params..)
     */
    void afterLoadData(Map<String, Object> params, LoadContext context, Collection<T> entities);
}
