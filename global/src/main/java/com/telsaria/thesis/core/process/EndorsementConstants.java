package com.telsaria.thesis.core.process;

import java.util.Arrays;
import java.util.List;

/**
 * Names for the Endorsement process, shared by the agenda and protocol endorsement processes,
 * which only give it another process name.
 */
public class EndorsementConstants {

    // process
    public static final String PROC_NAME = "Endorsement";

    public static final String PROC_ROLE_INITIATOR = "Initiator";
    public static final String PROC_ROLE_ENDORSEMENT = "Endorsement";
    public static final String PROC_ROLE_APPROVER = "Approver";

    public static final String STATE_NEW = "New";
    public static final String STATE_ENDORSEMENT = "Endorsement";
    public static final String STATE_IMPROVEMENT = "Improvement";
    public static final String STATE_APPROVAL = "Approval";
    public static final String STATE_APPROVED = "Approved";
    public static final String STATE_NOT_APPROVED = "NotApproved";

    /**
     * The initiator and the approver take exactly one user each; endorsers can be many.
     */
    public static final List<String> SINGLE_USER_PROC_ROLE_CODES = Arrays.asList(
            PROC_ROLE_INITIATOR,
            PROC_ROLE_APPROVER);
}
