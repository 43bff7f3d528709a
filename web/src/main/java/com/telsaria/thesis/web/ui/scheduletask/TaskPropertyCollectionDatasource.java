package com.telsaria.thesis.web.ui.scheduletask;

import com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.web.ui.TaskDatasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * Specific {@link CollectionPropertyDatasourceImpl} for collections of {@link com.telsaria.thesis.core.entity.Task}
 * that loads executors of loading tasks in collection in {@link #getCollection()} method.
 */
public class TaskPropertyCollectionDatasource extends CollectionPropertyDatasourceImpl<Task, UUID> {

    /**
     * Executors are loaded once per datasource instance; later calls return the collection without
     * loading them again, even if the collection changes.
     */
    protected boolean executorsLoaded = false;

    @Override
    protected Collection<Task> getCollection() {
        Collection<Task> tasks = super.getCollection();
        if (!executorsLoaded && tasks != null) {
            // A copy is passed so the helper cannot change the datasource's own collection.
            TaskDatasource.setExecutors(new ArrayList<>(tasks), true);
            executorsLoaded = true;
        }
        return tasks;
    }
}
