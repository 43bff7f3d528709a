/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.global;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

/** Unit of a duration. */
public enum TimeUnit implements EnumClass<String> {
    MINUTE("M", 60_000L),
    HOUR("H", 3_600_000L),
    DAY("D", 86_400_000L);

    private final String id;
    private final long millis;

    TimeUnit(String id, long millis) {
        this.id = id;
        this.millis = millis;
    }

    @Override
    public String getId() {
        return id;
    }

    /** Length of one unit in milliseconds. */
    public long getMillis() {
        return millis;
    }

    public static TimeUnit fromId(String id) {
        for (TimeUnit unit : values()) {
            if (unit.id.equals(id)) {
                return unit;
            }
        }
        return null;
    }
}
