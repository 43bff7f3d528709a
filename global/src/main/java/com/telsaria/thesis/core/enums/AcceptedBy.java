/*
 * Four kinds of accepting party. Each carries a string id equal to its name and a separate integer
 * signer status number, and fromId turns a stored id back into its constant.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum AcceptedBy implements EnumClass<String> {
    RECEIVER("RECEIVER", 5),
    EMPLOYEE("EMPLOYEE", 6),
    FOREIGN_ORG_EMPLOYEE("FOREIGN_ORG_EMPLOYEE", 3),
    INDIVIDUAL("INDIVIDUAL", 4);

    private String id;
    /**
     * Not sequential and not in declaration order: RECEIVER 5, EMPLOYEE 6, FOREIGN_ORG_EMPLOYEE 3,
     * INDIVIDUAL 4. fromId ignores it and matches on id only.
     */
    private int signerStatusNumber;

    AcceptedBy(String id, int signerStatusNumber) {
        this.id = id;
        this.signerStatusNumber = signerStatusNumber;
    }

    public String getId() {
        return id;
    }

    public static AcceptedBy fromId(String id) {
        if ("RECEIVER".equals(id))
            return RECEIVER;
        else if ("EMPLOYEE".equals(id))
            return EMPLOYEE;
        else if ("FOREIGN_ORG_EMPLOYEE".equals(id))
            return FOREIGN_ORG_EMPLOYEE;
        else if ("INDIVIDUAL".equals(id)) {
            return INDIVIDUAL;
        } else return null;
    }

    public int getSignerStatusNumber() {
        return signerStatusNumber;
    }
}
