/*
 * Declares how a scheduled task, found by bean name and method name, is created or updated. A
 * non-null period selects periodic scheduling; otherwise the cron expression is used.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.ScheduledTask;

import java.util.Date;

public interface ScheduledTasksWorker {
    String NAME = "thesis_ScheduledTasksWorker";

    /**
     * Has the same effect as the six-argument form with a null start date, which leaves any stored
     * start date unchanged.
     */
    void updateScheduledTask(String beanName, String methodName, String cron, Integer period, boolean isEnabled);

    void updateScheduledTask(String beanName, String methodName, String cron, Integer period, boolean isEnabled,
            Date startDate);

    void updateTaskPeriod(ScheduledTask task, String cron, Integer period);

    void updateTaskStartDate(ScheduledTask task, Date startDate);

    ScheduledTask createScheduledTask(String bean, String method);
}
