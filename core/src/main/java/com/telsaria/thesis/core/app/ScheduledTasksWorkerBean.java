/*
 * Creates, schedules and toggles scheduled tasks, identified by bean name and method name.
 * updateScheduledTask looks up the task and, when enabling, creates it if none exists, marks it
 * active and rewrites its schedule through updateTaskPeriod and updateTaskStartDate. It then
 * persists or merges the task and commits. createScheduledTask only builds an unsaved entity, so
 * it depends on a caller to persist it.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.ScheduledTask;
import com.telsaria.cuba.core.entity.ScheduledTaskDefinedBy;
import com.telsaria.cuba.core.entity.SchedulingType;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.sys.AppContext;

import java.util.Date;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.stereotype.Component;

@Component(ScheduledTasksWorker.NAME)
public class ScheduledTasksWorkerBean implements ScheduledTasksWorker {

    @Inject
    protected Metadata metadata;
    @Inject
    protected Persistence persistence;

    @Override
    public void updateScheduledTask(String beanName, String methodName, String cron, Integer period,
            boolean isEnabled) {
        updateScheduledTask(beanName, methodName, cron, period, isEnabled, null);
    }

    @Override
    public void updateScheduledTask(String beanName, String methodName, String cron, Integer period,
            boolean isEnabled, Date startDate) {
        // tx.end runs in the finally block, so the transaction is closed even if the query or the
        // save throws before commit.
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            ScheduledTask synchronizeTask = em.createQuery("select s from sys$ScheduledTask s " +
                    "   where s.beanName = :beanName" +
                    "    and s.methodName = :methodName", ScheduledTask.class)
                    .setParameter("beanName", beanName)
                    .setParameter("methodName", methodName)
                    .getFirstResult();
            // When enabling, the schedule is rewritten on every call, even for a task that is
            // already active. For example, period 60 with no task yet creates an active PERIOD
            // task with a period of 60 and persists it.
            if (isEnabled) {
                if (synchronizeTask == null) {
                    synchronizeTask = createScheduledTask(beanName, methodName);
                    synchronizeTask.setActive(true);
                } else if (BooleanUtils.isNotTrue(synchronizeTask.getActive())) {
                    synchronizeTask.setActive(true);
                }

                updateTaskPeriod(synchronizeTask, cron, period);

                if (startDate != null) {
                    updateTaskStartDate(synchronizeTask, startDate);
                }
            } else if (synchronizeTask != null && BooleanUtils.isTrue(synchronizeTask.getActive())) {
                synchronizeTask.setActive(false);
            }

            if (synchronizeTask != null) {
                // A task just built by createScheduledTask is still new and must be persisted. A
                // task loaded by the query is merged.
                if (PersistenceHelper.isNew(synchronizeTask)) {
                    em.persist(synchronizeTask);
                } else {
                    em.merge(synchronizeTask);
                }
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public void updateTaskPeriod(ScheduledTask task, String cron, Integer period) {
        // A non-null period always wins, and the task's cron value is left as it was. Otherwise
        // the type becomes CRON with the given cron, even when that cron is null. The value of the
        // unused kind is not cleared.
        if (period != null) {
            task.setSchedulingType(SchedulingType.PERIOD);
            task.setPeriod(period);
        } else {
            task.setSchedulingType(SchedulingType.CRON);
            task.setCron(cron);
        }
    }

    @Override
    public void updateTaskStartDate(ScheduledTask task, Date startDate) {
        // A null date keeps the task's earlier start date.
        if (startDate != null) {
            task.setStartDate(startDate);
        }
    }

    @Override
    public ScheduledTask createScheduledTask(String bean, String method) {
        ScheduledTask task = metadata.create(ScheduledTask.class);
        task.setDefinedBy(ScheduledTaskDefinedBy.BEAN);
        task.setBeanName(bean);
        task.setMethodName(method);
        task.setSingleton(true);
        // The timeout stays null when the property is unset. A value that is not numeric makes
        // Integer.valueOf throw NumberFormatException.
        String timeout = AppContext.getProperty("scheduling.default.timeout");
        task.setTimeout(timeout == null ? null : Integer.valueOf(timeout));
        return task;
    }
}
