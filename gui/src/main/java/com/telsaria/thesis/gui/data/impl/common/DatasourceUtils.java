/*
 * Builds comparators that order datasource entities by the value at the sort info's property path.
 * The single-argument overload treats a null path as allowed.
 */
package com.telsaria.thesis.gui.data.impl.common;

import com.telsaria.chile.core.model.Instance;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.gui.model.impl.TsEntityValuesComparator;

import java.util.Comparator;

public class DatasourceUtils {

    public static <T extends Instance> Comparator<T> createEntityComparator(CollectionDatasource.Sortable.SortInfo<MetaPropertyPath> sortInfo, boolean propertyPathNullable) {
        // When a null path is allowed and there is none, every pair compares equal, so a stable
        // sort leaves the order unchanged.
        if (propertyPathNullable && sortInfo.getPropertyPath() == null)
            return (o1, o2) -> 0;
        
        final MetaPropertyPath propertyPath = sortInfo.getPropertyPath();
        // Any order other than ASC, including a null order, passes false to
        // TsEntityValuesComparator.asc.
        boolean asc = CollectionDatasource.Sortable.Order.ASC.equals(sortInfo.getOrder());
        // The property value is read through getValueEx from both entities on every comparison.
        // The values are then compared by TsEntityValuesComparator.
        return Comparator.comparing(e -> e.getValueEx(propertyPath), TsEntityValuesComparator.asc(asc));
    }

    public static <T extends Instance> Comparator<T> createEntityComparator(CollectionDatasource.Sortable.SortInfo<MetaPropertyPath> sortInfo) {
        // Defaults propertyPathNullable to true.
        return createEntityComparator(sortInfo, true);
    }
}
