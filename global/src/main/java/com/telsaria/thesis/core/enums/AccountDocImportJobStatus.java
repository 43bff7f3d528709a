/*
 * Status values for an import job, stored by a string id identical to the constant name. fromId
 * reverses getId for the four known ids.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum AccountDocImportJobStatus implements EnumClass<String> {

    ERROR("ERROR"),
    IN_PROGRESS("IN_PROGRESS"),
    DONE("DONE"),
    NOT_EXIST("NOT_EXIST");

    private String id;

    AccountDocImportJobStatus(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Any unmatched string, including null, yields null rather than NOT_EXIST, so callers get null
     * and NOT_EXIST as two distinct outcomes.
     */
    public static AccountDocImportJobStatus fromId(String id) {
        if ("ERROR".equals(id))
            return ERROR;
        else if ("IN_PROGRESS".equals(id))
            return IN_PROGRESS;
        else if ("DONE".equals(id))
            return DONE;
        else if ("NOT_EXIST".equals(id))
            return NOT_EXIST;
        else
            return null;
    }
}
