/*
 * Defines two task-start modes with Integer ids 0 and 1, and a strict lookup from id to constant.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

/**
 * @CHECKSTYLE:OFF
 */
public enum StartTaskType  implements EnumClass<Integer> {

    MANY_TASKS(0),
    FOR_ONE_OF_THE_EXECUTORS(1);


    protected Integer id;

    public static String VARIABLE_NAME = "startTaskType";

    StartTaskType(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    /**
     * An unknown non-null id throws IllegalStateException instead of returning null. Null returns
     * null, 0 gives MANY_TASKS and 1 gives FOR_ONE_OF_THE_EXECUTORS.
     */
    public static StartTaskType fromId(Integer id) {
        if (id == null) return null;
        if (id == 0) {
            return MANY_TASKS;
        } else if (id == 1) {
            return FOR_ONE_OF_THE_EXECUTORS;
        } else {
            throw new IllegalStateException("Can't parse StartTaskType from id : " + id);
        }
    }

}
