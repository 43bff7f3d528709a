/*
 * Inherits the endorsement constants and declares the ProtocolEndorsement process name.
 */
package com.telsaria.thesis.core.process;

public class ProtocolEndorsementConstants extends EndorsementConstants {

    public static final String PROC_NAME = "ProtocolEndorsement";
}
