/*
 * Trigger kinds, each paired with the short string id stored in the trigger's TYPE column; fromId
 * maps ids back to constants.
 */
package com.telsaria.thesis.core.entity.schedule;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum  ScheduleTriggerType implements EnumClass<String> {
    EVERY_DAY("D"),
    WEEK("W"),

    MONTH("M"),
    MONTH_DAYS("MD"),
    MONTH_EVERY_WEEK("MW"),

    ONCE("O");

    private String id;

    ScheduleTriggerType(String id) {
        this.id = id;
    }

    /**
     * Exact, case-sensitive match; null or any unknown id returns null.
     */
    public static ScheduleTriggerType fromId(String id) {
        if ("D".equals(id))
            return EVERY_DAY;

        if ("W".equals(id))
            return WEEK;

        if ("M".equals(id))
            return MONTH;

        if ("MD".equals(id))
            return MONTH_DAYS;

        if ("MW".equals(id))
            return MONTH_EVERY_WEEK;

        if ("O".equals(id))
            return ONCE;

        return null;
    }

    @Override
    public String getId() {
        return id;
    }
}
