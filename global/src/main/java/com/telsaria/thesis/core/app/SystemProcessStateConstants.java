/*
 * Holds three system process state names as string constants: one for registration and two for EDM
 * sending.
 */
package com.telsaria.thesis.core.app;

public class SystemProcessStateConstants {

    public static final String SPS_REGISTRATION = "Registration";
    public static final String SPS_EDM_SENDING = "EdmSending";
    public static final String SPS_EDM_SENDING_IMPROVEMENT = "EdmSendingImprovement";

}
