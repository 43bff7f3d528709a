/*
 * Five document event types keyed by Integer ids 10 through 50. fromId converts a stored id to its
 * constant, or to null when nothing matches.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

import javax.annotation.Nullable;

public enum EdmDocumentEventType implements EnumClass<Integer> {
    RECIPIENT_RECEIPT_IS_FINISHED(10),
    EDM_OPERATOR_CONFIRMATION_IS_FINISHED(20),
    DOCUMENT_SIGNED_BY_RECIPIENT(30),
    DOCUMENT_REJECTED_BY_RECIPIENT(40),
    DOCUMENT_DOCFLOW_IS_FINISHED(50);

    private final int id;

    EdmDocumentEventType(int id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Nullable
    public static EdmDocumentEventType fromId(Integer id) {
        for (EdmDocumentEventType edmDocumentEventType : values()) {
            // values() returns a new array on each call, so each lookup allocates. The scan stops
            // at the first equal id, and every id here is unique.
            if (edmDocumentEventType.getId().equals(id)) {
                return edmDocumentEventType;
            }
        }
        return null;
    }
}
