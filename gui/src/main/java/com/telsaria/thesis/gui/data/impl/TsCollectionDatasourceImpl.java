/*
 * Collection datasource whose in-memory sorting uses a comparator built by DatasourceUtils.
 */
package com.telsaria.thesis.gui.data.impl;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.thesis.gui.data.impl.common.DatasourceUtils;

import java.util.Comparator;

public class TsCollectionDatasourceImpl<T extends Entity<K>, K> extends CollectionDatasourceImpl<T, K> {
    @Override
    protected Comparator<T> createEntityComparator() {
        // Only the first sort criterion is used, so sortInfos must hold at least one entry.
        return DatasourceUtils.createEntityComparator(sortInfos[0]);
    }
}
