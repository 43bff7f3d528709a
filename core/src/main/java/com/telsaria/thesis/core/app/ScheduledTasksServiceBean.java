/*
 * Turns three admin settings into scheduled-task updates, naming each target by a bean name and a
 * method name. Active Directory sync is scheduled by cron, with a null period. Service desk mail
 * checks run on a fixed period. Bank loading runs every 86400 seconds from an optional start date.
 * Passing false for isEnabled deactivates an existing task.
 */
package com.telsaria.thesis.core.app;

import java.util.Date;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_ScheduledTasksService")
public class ScheduledTasksServiceBean implements ScheduledTasksService {

    @Inject
    protected ScheduledTasksWorker scheduledTasksWorker;

    @Override
    public void updateADScheduledTask(String cron, boolean isEnabled) {
        scheduledTasksWorker.updateScheduledTask("thesis_ActiveDirectorySynchronizationWorker", "synchronizeByScheduler",
                cron, null, isEnabled);
    }

    @Override
    public void updateServiceDeskCheckMailScheduledTask(Integer period, boolean isEnabled) {
        // Because period is set, the worker stores a PERIOD schedule and the null cron is ignored.
        scheduledTasksWorker.updateScheduledTask(
                "thesis_ServiceDeskController", "scheduledMailCheck", null, period, isEnabled);
    }

    @Override
    public void updateBankLoadingScheduledTask(Date startDate, boolean isEnabled) {
        // period: once a day, in seconds
        scheduledTasksWorker.updateScheduledTask("docflow_BankLoaderWorker", "loadBanks",
                null, 86400, isEnabled, startDate);
    }
}
