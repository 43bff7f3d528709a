/*
 * Holds the codes for the DocumentPreparation process: two roles, a working state and a completion
 * state, and a fixed-size single-user role list holding only the initiator.
 */
package com.telsaria.thesis.core.process;

import java.util.Arrays;
import java.util.List;

public interface DocumentPreparationConstants {

    String PROC_CODE = "DocumentPreparation";

    String PROC_ROLE_INITIATOR = "Initiator";
    String PROC_ROLE_EDITOR = "Editor";

    String STATE_DOCUMENT_PREPARATION = "DocumentPreparation";
    String STATE_DOCUMENT_PREPARATION_COMPLETION = "DocumentPreparationCompletion";

    List<String> SINGLE_USER_PROC_ROLE_CODES =
            Arrays.asList(PROC_ROLE_INITIATOR);
}
