/*
 * Scheduler contract; NAME is the bean name ScheduleTaskServiceBean uses to look this component
 * up.
 */
package com.telsaria.thesis.core.schedule;

import com.telsaria.thesis.core.entity.schedule.ScheduleTrigger;

import java.util.Date;

public interface ScheduleTaskManagerAPI {

    String NAME = "tm_ScheduleTaskManager";

    void processTriggersByScheduler();

    Date calculateTriggerNextStartDate(ScheduleTrigger trigger);
}
