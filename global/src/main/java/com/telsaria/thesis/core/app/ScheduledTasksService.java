/*
 * Declares updates to three scheduled tasks, each taking a setting name, period or start date
 * together with an on/off flag.
 */
package com.telsaria.thesis.core.app;

import java.util.Date;

public interface ScheduledTasksService {
    String NAME = "thesis_ScheduledTasksService";

    void updateADScheduledTask(String settingName, boolean state);

    void updateServiceDeskCheckMailScheduledTask(Integer period, boolean state);

    void updateBankLoadingScheduledTask(Date startDate, boolean isActive);
}
