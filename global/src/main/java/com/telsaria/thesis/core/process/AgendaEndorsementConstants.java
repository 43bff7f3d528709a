/*
 * Inherits the endorsement constants and declares the AgendaEndorsement process name.
 */
package com.telsaria.thesis.core.process;

public class AgendaEndorsementConstants extends EndorsementConstants {

    public static final String PROC_NAME = "AgendaEndorsement";
}
