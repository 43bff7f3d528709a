/*
 * Card comment types, each stored as a one-letter code. getId gives the letter and fromId maps it
 * back.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum CardCommentType implements EnumClass<String> {
    CUSTOM("C"),
    CREATE_ATTACHMENT("A"),
    DELETE_ATTACHMENT("D"),
    PROCESS("P");

    private String id;

    CardCommentType(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Only the uppercase letters C, A, D and P match, and anything else, including null, returns
     * null.
     */
    public static CardCommentType fromId(String id) {
        if ("C".equals(id))
            return CUSTOM;
        else if ("A".equals(id))
            return CREATE_ATTACHMENT;
        else if ("D".equals(id))
            return DELETE_ATTACHMENT;
        else if ("P".equals(id))
            return PROCESS;
        else
            return null;
    }
}
