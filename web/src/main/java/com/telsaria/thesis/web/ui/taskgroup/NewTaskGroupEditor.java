/*
 * Creates a task group with no attachments and no cloning, then opens its editor with parameters
 * that ask for a task to be opened and for the editor to appear in a new tab.
 */
package com.telsaria.thesis.web.ui.taskgroup;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.enums.TaskGroupType;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NewTaskGroupEditor implements Runnable {

    @Override
    public void run() {
        TaskGroupHelper taskGroupHelper = AppBeans.get(TaskGroupHelper.class);
        TaskGroup taskGroup = taskGroupHelper.createTaskGroup(Collections.emptyList(), false, TaskGroupType.TASK_GROUP.getId());
        taskGroupHelper.openTaskGroupEditor(getTaskGroupCreatorParams(), taskGroup);
    }

    protected Map<String, Object> getTaskGroupCreatorParams() {
        Map<String, Object> params = new HashMap<>();

        // OPEN_TASK and OPEN_TYPE are written through their ThesisScreenParameters keys so the
        // helper reads them from the same map.
        ThesisScreenParameters.OPEN_TASK.set(params, true);
        ThesisScreenParameters.OPEN_TYPE.set(params, WindowManager.OpenType.NEW_TAB);

        return params;
    }
}
