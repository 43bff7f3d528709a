/*
 * Provides a collection property datasource for task-group tasks that sorts by priority with
 * PriorityComparator when sorting on priority.orderNo, and uses the default comparator otherwise.
 */
package com.telsaria.thesis.web.ui.taskgroup;

import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl;
import com.telsaria.thesis.core.entity.TaskGroupTask;
import com.telsaria.thesis.gui.data.PriorityComparator;

import java.util.Comparator;
import java.util.UUID;

public class TaskGroupTaskDatasource<T extends TaskGroupTask> extends CollectionPropertyDatasourceImpl<T, UUID> {

    @Override
    protected Comparator<T> createEntityComparator() {
        // Only the first sort criterion is checked, and ASC order means an ascending comparator.
        if ("priority.orderNo".equals(sortInfos[0].getPropertyPath().toString())) {
            boolean asc = CollectionDatasource.Sortable.Order.ASC.equals(sortInfos[0].getOrder());
            return new PriorityComparator(asc);
        }
        return super.createEntityComparator();
    }
}
