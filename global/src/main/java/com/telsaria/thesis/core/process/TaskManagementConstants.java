/*
 * Holds the codes for the TaskManagement process: four roles, a single-user role list with the
 * initiator and the controller, and seven state codes.
 */
package com.telsaria.thesis.core.process;

import java.util.Arrays;
import java.util.List;

public class TaskManagementConstants {
    public static final String PROC_NAME = "TaskManagement";

    /**
     * Each role code starts with a two-digit prefix from 10 to 90, so sorting the codes as strings
     * gives initiator, executor, controller, observer in that order.
     */
    public static final String PROC_ROLE_INITIATOR = "10-Initiator";
    public static final String PROC_ROLE_EXECUTOR = "20-Executor";
    public static final String PROC_ROLE_CONTROLLER = "30-Controller";
    public static final String PROC_ROLE_OBSERVER = "90-Observer";

    public static final List<String> SINGLE_USER_PROC_ROLE_CODES = Arrays.asList(
            PROC_ROLE_INITIATOR,
            PROC_ROLE_CONTROLLER
    );

    public static final String STATE_DELAYED_START = "DelayedStart";
    public static final String STATE_NOT_COMPLETED = "NotCompleted";
    public static final String STATE_REFUSED = "Refused";
    public static final String STATE_IN_WORK = "InWork";
    public static final String STATE_ASSIGNED = "Assigned";
    public static final String STATE_IN_CONTROL = "InControl";
    public static final String STATE_COMPLETED = "Completed";
}
