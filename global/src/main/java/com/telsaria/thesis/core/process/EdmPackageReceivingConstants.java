/*
 * Holds the codes for the EdmPackageReceiving process: three roles and three states; the signer
 * and secretary roles make up the single-user role list.
 */
package com.telsaria.thesis.core.process;

import java.util.Arrays;
import java.util.List;

public interface EdmPackageReceivingConstants {

    String PROC_CODE = "EdmPackageReceiving";

    String EDM_CURATOR_ROLE = "EdmCurator";
    String SIGNER_ROLE = "Signer";
    String SECRETARY_ROLE = "Secretary";

    String STATE_INBOUND_PROCESSING = "InboundProcessing";
    String STATE_REGISTRATION = "Registration";
    String STATE_RESPONSE_SIGNING = "ResponseSigning";

    List<String> SINGLE_USER_PROC_ROLE_CODES =
            Arrays.asList(SIGNER_ROLE, SECRETARY_ROLE);
}
