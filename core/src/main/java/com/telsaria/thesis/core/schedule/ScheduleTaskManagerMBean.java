/*
 * Management interface exposing manual trigger processing, one variant returning a text result.
 */
package com.telsaria.thesis.core.schedule;

public interface ScheduleTaskManagerMBean {

    public void processTriggersByScheduler();

    public String processTriggers();

}
