/*
 * Lists the outcome kinds of a transition, each with a fixed integer id for storage.
 */
package com.telsaria.thesis.core.entity.processinfo;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum TransactionStatus implements EnumClass<Integer> {

    SUCCESS(1),
    FAILURE(2),
    SIMPLE(3);

    private Integer id;

    TransactionStatus(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Unlike StateType.fromId, an unknown id here returns null rather than throwing.
     */
    public static TransactionStatus fromId(Integer id) {
        if (id == null)
            return null;

        switch (id) {
            case 1:
                return SUCCESS;
            case 2:
                return FAILURE;
            case 3:
                return SIMPLE;
        }

        return null;
    }
}
