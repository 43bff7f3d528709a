/*
 * Defines four states with Integer ids spaced by ten, plus lookup by id and a localized display
 * name.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;

import org.apache.commons.lang.ObjectUtils;

public enum ReservNumberState  implements EnumClass<Integer> {

    RESERVE(10),
    PRINT(20),

    SCAN(30),
    USE(40);


    protected Integer id;

    ReservNumberState(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    /**
     * ObjectUtils.equals accepts null on either side, so fromId(null) returns null. An id between
     * the steps, such as 15, also returns null.
     */
    public static ReservNumberState fromId(Integer id) {
        for (ReservNumberState category : ReservNumberState.values()) {
            if (ObjectUtils.equals(category.getId(), id))
                return category;
        }
        return null;
    }

    /**
     * The message key is "ReservNumberState." plus the constant name, for example
     * "ReservNumberState.PRINT", resolved through the Messages bean against this class.
     */
    public String getLocalName() {
        return AppBeans.get(Messages.class).getMessage(ReservNumberState.class, "ReservNumberState." + name());
    }

}
