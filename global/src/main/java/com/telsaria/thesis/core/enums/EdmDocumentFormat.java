/*
 * Document formats whose stored ids join a short code and a number. fromId accepts the full id
 * and, for three formats, the bare short code as well.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum EdmDocumentFormat implements EnumClass<String> {

    ACT_552_ORDER("ACT_552"),
    WAYBILL_551_ORDER("WAYBILL_551"),
    UTD_820_ORDER("UTD_820"),
    UCD_189_ORDER("UCD_189"),
    NON_FORMALIZED("NON_FORMALIZED");

    private String id;

    EdmDocumentFormat(String id) {
        this.id = id;
    }

    public static EdmDocumentFormat fromId(String id) {
        // ACT, WAYBILL and UCD also resolve from their short forms, so "WAYBILL" gives
        // WAYBILL_551_ORDER. UTD_820 and NON_FORMALIZED need the exact id, so "UTD" yields null.
        if ("ACT".equals(id) || "ACT_552".equals(id))
            return ACT_552_ORDER;
        else if ("WAYBILL".equals(id) || "WAYBILL_551".equals(id))
            return WAYBILL_551_ORDER;
        else if ("UCD".equals(id) || "UCD_189".equals(id))
            return UCD_189_ORDER;
        else if ("UTD_820".equals(id))
            return UTD_820_ORDER;
        else if ("NON_FORMALIZED".equals(id))
            return NON_FORMALIZED;
        else
            return null;
    }

    @Override
    public String getId() {
        return id;
    }
}
