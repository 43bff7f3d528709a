/*
 * Supplies the field rows for the task-type editor by reading them from the current item of the
 * "categoryDs" datasource on each load, rather than running a query.
 */
package com.telsaria.thesis.web.ui.tasktype;

import com.telsaria.chile.core.model.Instance;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.core.entity.TaskType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TaskFieldsDatasource extends CollectionDatasourceImpl<FieldInfo, UUID> {

    @Override
    protected void loadData(Map<String, Object> params) {
        // Listeners from the previous load are detached before clearing, so old FieldInfo
        // instances stop reporting changes to this datasource.
        for (Object entity : data.values()) {
            detachListener((Instance) entity);
        }
        data.clear();

        Datasource<TaskType> tDs = dsContext.get("categoryDs");
        TaskType taskType = tDs.getItem();
        // With no task type in "categoryDs" the datasource stays empty.
        if (taskType != null){
            List<FieldInfo> list = taskType.getFields();
            // Sorts the task type's own field list in place by FieldInfo's natural ordering, and
            // rows appear in that order.
            Collections.sort(list);
            for (FieldInfo fieldInfo : list) {
                data.put(fieldInfo.getId(), fieldInfo);
                attachListener(fieldInfo);
            }
        }
    }
}
