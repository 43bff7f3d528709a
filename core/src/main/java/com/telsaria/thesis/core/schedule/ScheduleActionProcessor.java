/*
 * Base for schedule actions: init must run before execute, reading the action and the inactive
 * executors from the params map under scheduleAction and inactiveExecutors; a missing key leaves
 * that field null.
 */
package com.telsaria.thesis.core.schedule;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.schedule.ScheduleAction;

import java.util.List;
import java.util.Map;

public abstract class ScheduleActionProcessor {
    protected ScheduleAction scheduleAction;
    protected List<User> inactiveExecutors;

    public void init(Map<String, Object> params) {
        this.scheduleAction = (ScheduleAction) params.get("scheduleAction");
        this.inactiveExecutors = (List<User>) params.get("inactiveExecutors");
    }

    public abstract void execute();
}
