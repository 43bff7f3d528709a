/*
 * Names the Acquaintance process, its two roles and its one state, all sharing the same few
 * strings; only the initiator role appears in the single-user role list.
 */
package com.telsaria.thesis.core.process;

import java.util.Collections;
import java.util.List;

public class AcquaintanceConstants {
    public static final String PROC_NAME = "Acquaintance";

    public static final String PROC_ROLE_INITIATOR = "Initiator";
    public static final String PROC_ROLE_ACQUAINTANCE = "Acquaintance";

    public static final String STATE_ACQUAINTANCE = "Acquaintance";

    public static final List<String> SINGLE_USER_PROC_ROLE_CODES =
            Collections.singletonList("Initiator");
}
