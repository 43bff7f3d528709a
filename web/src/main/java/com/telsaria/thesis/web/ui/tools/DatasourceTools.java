/*
 * Registers listeners on collection datasources. It takes the asynchronous path only when the
 * datasource is an AsyncDatasource with background loading enabled.
 */
package com.telsaria.thesis.web.ui.tools;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.web.gui.components.AsyncTable;
import com.telsaria.thesis.web.gui.components.AsyncValueListenerWebTable;
import com.telsaria.thesis.web.ui.common.datasources.AsyncDatasource;
import com.telsaria.thesis.web.ui.common.datasources.AsyncValueListener;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component(DatasourceTools.NAME)
public class DatasourceTools {

    public static final String NAME = "thesis_DatasourceTools";

    /**
     * Attaches a listener that passes async values to the table. For any other datasource, or when
     * background loading is off, nothing is registered.
     */
    public void addAsyncValueListener(CollectionDatasource datasource, AsyncTable table) {
        if (datasource instanceof AsyncDatasource && ((AsyncDatasource) datasource).isBackgroundLoadEnabled()) {
            AsyncDatasource asyncDatasource = (AsyncDatasource) datasource;
            asyncDatasource.addListener(new AsyncValueListenerWebTable(table));
        }
    }

    /**
     * Registers at most one listener. The async one is used when it is given and the datasource
     * loads in the background; otherwise the collection change listener is used if it is non-null.
     * With both null nothing is added, and an async listener alone on a non-background datasource
     * is not registered.
     */
    public <T extends Entity<K>, K> void addListener(CollectionDatasource<T, K> datasource,
                                                     @Nullable AsyncValueListener<T> asyncValueListener,
                                                     @Nullable CollectionDatasource.CollectionChangeListener<? super T, K> collectionChangeListener) {
        if (datasource instanceof AsyncDatasource && asyncValueListener != null) {
            AsyncDatasource<T> ds = (AsyncDatasource) datasource;
            if (ds.isBackgroundLoadEnabled()) {
                ds.addListener(asyncValueListener);
                return;
            }
        }
        if (collectionChangeListener != null) {
            datasource.addCollectionChangeListener(collectionChangeListener);
        }
    }
}
