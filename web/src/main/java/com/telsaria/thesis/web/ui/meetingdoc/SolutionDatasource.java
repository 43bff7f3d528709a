/*
 * Sorts solutions with a priority comparator when the first sort criterion is the priority order
 * number, in that criterion's direction. Only the first criterion is checked, and any other sort
 * uses the inherited comparator.
 */
package com.telsaria.thesis.web.ui.meetingdoc;

import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.impl.GroupPropertyDatasourceImpl;
import com.telsaria.thesis.core.entity.Solution;
import com.telsaria.thesis.gui.data.PriorityComparator;

import java.util.Comparator;
import java.util.UUID;

public class SolutionDatasource<T extends Solution> extends GroupPropertyDatasourceImpl<T, UUID> {

    @Override
    protected Comparator<T> createEntityComparator() {
        if ("priority.orderNo".equals(sortInfos[0].getPropertyPath().toString())) {
            boolean asc = CollectionDatasource.Sortable.Order.ASC.equals(sortInfos[0].getOrder());
            return new PriorityComparator(asc);
        } else
            return super.createEntityComparator();
    }
}
