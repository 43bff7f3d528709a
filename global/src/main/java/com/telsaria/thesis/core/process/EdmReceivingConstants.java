/*
 * Holds the codes for the EdmReceiving process: three roles, its state codes (among them
 * preparation and attachment-generation states, each with a Retry variant) and the names of its
 * process variables.
 */
package com.telsaria.thesis.core.process;

import java.util.Arrays;
import java.util.List;

public interface EdmReceivingConstants {

    String PROC_CODE = "EdmReceiving";

    String EDM_CURATOR_ROLE = "EdmCurator";
    String SIGNER_ROLE = "Signer";
    String SECRETARY_ROLE = "Secretary";

    String STATE_INBOUND_PROCESSING = "InboundProcessing";
    String STATE_REGISTRATION = "Registration";
    String STATE_RESPONSE_SIGNING = "ResponseSigning";
    /**
     * Each of these two states has a matching code below, formed by appending Retry to its value.
     */
    String STATE_EDM_RESPONSE_SIGNING_PREPARATION = "EdmResponseSigningPreparation";
    String STATE_EDM_RESPONSE_SIGNING_PREPARATION_RETRY = "EdmResponseSigningPreparationRetry";
    String STATE_EDM_RESPONSE_SIGNING_ATTACHMENTS_GENERATION = "EdmResponseSigningAttachmentsGeneration";
    String STATE_EDM_RESPONSE_SIGNING_ATTACHMENTS_GENERATION_RETRY = "EdmResponseSigningAttachmentsGenerationRetry";

    List<String> SINGLE_USER_PROC_ROLE_CODES =
            Arrays.asList(SIGNER_ROLE, SECRETARY_ROLE);

    /**
     * String keys for process variables, so any code that reads and writes the same variable must
     * use the same constant.
     */
    String PROC_VAR_EDM_STATE_AFTER_SIGN = "edmStateAfterSign";
    String PROC_VAR_EDM_STATE_AFTER_SING_REFUSE = "edmStateAfterSignRefuse";
    String PROC_VAR_EDM_RESPONSE_SIGNATURE_SIGN_DECISION = "edmResponseSignatureSignDecision";
    String PROC_VAR_SIGNATURE_REJECTION_ATTACHMENT_IDS = "signatureRejectionAttachmentIds";
    String PROC_VAR_RESPONSE_SIGNATURE_REQUIRED = "responseSignatureRequired";
    String PROC_VAR_SIGNER_ROLE = "signerRole";
    String PROC_VAR_EDM_RESPONSE_SIGNING_PREPARED = "edmResponseSigningPrepared";
    String PROC_VAR_SIGNATURE_REJECTION_COMMENT = "signatureRejectionComment";
}
