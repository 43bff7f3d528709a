/*
 * Holds the string names of the full endorsement process: its process name, the codes of its
 * participant roles, and the names of the states a card passes through.
 */
package com.telsaria.thesis.core.process;

public class EndorsementFullConstants {

    // process
    public static final String PROC_NAME = "EndorsementFull";

    public static final String PROC_ROLE_INITIATOR = "Initiator";
    public static final String PROC_ROLE_ENDORSEMENT = "Endorsement";
    public static final String PROC_ROLE_ENDORSEMENT_SEQ = "EndorsementSeq";
    public static final String PROC_ROLE_APPROVER = "Approver";

    /**
     * Several state names repeat role codes, such as Endorsement and EndorsementSeq, but they are
     * separate fields, so changing one leaves the other as it is.
     */
    public static final String STATE_NEW = "New";
    public static final String STATE_ENDORSEMENT = "Endorsement";
    public static final String STATE_ENDORSEMENT_SEQ = "EndorsementSeq";
    public static final String STATE_IMPROVEMENT = "Improvement";
    public static final String STATE_APPROVAL = "Approval";
    public static final String STATE_APPROVED = "Approved";
    public static final String STATE_NOT_APPROVED = "NotApproved";
}
