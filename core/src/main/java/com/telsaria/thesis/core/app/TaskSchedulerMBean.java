/*
 * Contract of the reminder-sending bean registered under NAME.
 */
package com.telsaria.thesis.core.app;

public interface TaskSchedulerMBean {
    String NAME = "tm_TaskScheduler";

    void notifyByReminders();
}
