/*
 * Property-backed group datasource whose sorting comparator comes from DatasourceUtils.
 */
package com.telsaria.thesis.gui.data.impl;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.data.impl.GroupPropertyDatasourceImpl;
import com.telsaria.thesis.gui.data.impl.common.DatasourceUtils;

import java.util.Comparator;

public class TsGroupPropertyDatasourceImpl<T extends Entity<K>, K> extends GroupPropertyDatasourceImpl<T, K> {

    @Override
    protected Comparator<T> createEntityComparator() {
        // Uses only sortInfos[0]. The false argument sets this call apart from the non-property
        // datasources' call.
        return DatasourceUtils.createEntityComparator(sortInfos[0], false);
    }
}
