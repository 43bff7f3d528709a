/*
 * Holds the codes for the Registration process: its name, the initiator and secretary roles, three
 * state codes, and a single-user role list that names both roles.
 */
package com.telsaria.thesis.core.process;

import java.util.Arrays;
import java.util.List;

public class RegistrationConstants {
    public static final String PROC_NAME = "Registration";

    public static final String PROC_ROLE_INITIATOR = "Initiator";
    public static final String PROC_ROLE_SECRETARY = "Secretary";

    public static final String STATE_REGISTRATION = "Registration";
    public static final String STATE_REGISTERED = "Registered";
    public static final String STATE_NOT_COMPLETED = "NotCompleted";

    public static final List<String> SINGLE_USER_PROC_ROLE_CODES = Arrays.asList(
            PROC_ROLE_INITIATOR,
            PROC_ROLE_SECRETARY);
}
