/*
 * Task collection datasource that calls the inherited attachListener on each item passed to
 * setItem, after the normal selection handling.
 */
package com.telsaria.thesis.web.ui.task;

import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.thesis.core.entity.Task;

import java.util.UUID;

public class TaskCollectionDatasource extends CollectionDatasourceImpl<Task, UUID> {

    @Override
    public void setItem(Task item) {
        super.setItem(item);
        attachListener(item);
    }
}
