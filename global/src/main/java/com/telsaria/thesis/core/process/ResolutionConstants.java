/*
 * Holds the codes for the Resolution process: two roles, both in the single-user role list, and
 * its state codes.
 */
package com.telsaria.thesis.core.process;

import java.util.Arrays;
import java.util.List;

public class ResolutionConstants {

    public static final String PROC_NAME = "Resolution";

    public static final String PROC_ROLE_INITIATOR = "Initiator";
    public static final String PROC_ROLE_APPROVER = "Approver";

    public static final String STATE_RESOLUTION = "Resolution";
    public static final String STATE_RESOLUTION_PROCESSING = "ResolutionProcessing";
    public static final String STATE_COMPLETED = "Completed";
    /**
     * Formed from the ResolutionProcessing state code followed by .Ok.
     */
    public static final String STATE_RESOLUTION_PROCESSING_OK = "ResolutionProcessing.Ok";
    /**
     * Has the same value, ResponseSigning, as the response-signing state codes in the EDM
     * receiving constants.
     */
    public static final String EDM_RESPONSE_SIGNING = "ResponseSigning";

    public static final List<String> SINGLE_USER_PROC_ROLE_CODES = Arrays.asList(
            PROC_ROLE_INITIATOR,
            PROC_ROLE_APPROVER);
}
