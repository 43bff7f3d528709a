/*
 * Holds a single constant whose string id is "TaskGroup".
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

/**
 * @CHECKSTYLE:OFF
 */
public enum TaskGroupType implements EnumClass<String> {

    TASK_GROUP("TaskGroup");


    protected String id;

    TaskGroupType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Only the exact, case-sensitive string "TaskGroup" matches; null or any other value returns
     * null.
     */
    public static TaskGroupType fromId(String id) {
        if ("TaskGroup".equals(id))
            return TASK_GROUP;
        return null;
    }
}
