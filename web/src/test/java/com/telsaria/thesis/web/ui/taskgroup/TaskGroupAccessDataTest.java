package com.telsaria.thesis.web.ui.taskgroup;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.thesis.core.entity.TaskGroup;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The task group's access rules: a new group template may get its tasks, even before its creator is set.
 */
class TaskGroupAccessDataTest {

    /** A new template whose creator is not set yet is not looked up in the database, which does not hold it. */
    @Test
    void aNewTemplateWithNoCreatorMayGetTasks() {
        TaskGroup group = new TaskGroup();
        group.setTemplate(true);
        TaskGroupAccessData accessData = new TaskGroupAccessData(Collections.singletonMap("ITEM", group));
        // as the core answers a load by an id it does not hold
        accessData.dataService = (DataService) Proxy.newProxyInstance(DataService.class.getClassLoader(),
                new Class<?>[]{DataService.class}, (proxy, method, args) -> {
                    if ("load".equals(method.getName())) {
                        return null;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });

        assertTrue(accessData.isCurrentUserCreateTask());
    }
}
