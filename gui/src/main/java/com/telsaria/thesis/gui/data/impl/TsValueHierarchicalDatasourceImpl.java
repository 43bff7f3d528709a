/*
 * Key-value hierarchical datasource whose rows are sorted by a DatasourceUtils comparator.
 */
package com.telsaria.thesis.gui.data.impl;

import com.telsaria.cuba.core.entity.KeyValueEntity;
import com.telsaria.cuba.gui.data.impl.ValueHierarchicalDatasourceImpl;
import com.telsaria.thesis.gui.data.impl.common.DatasourceUtils;

import java.util.Comparator;

public class TsValueHierarchicalDatasourceImpl extends ValueHierarchicalDatasourceImpl {
    @Override
    protected Comparator<KeyValueEntity> createEntityComparator() {
        // Only the first sort criterion is used, so sortInfos must hold at least one entry.
        return DatasourceUtils.createEntityComparator(sortInfos[0]);
    }
}
