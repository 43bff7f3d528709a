/*
 * Lists the kinds of activity node, each with a fixed integer id used to convert to and from
 * stored values.
 */
package com.telsaria.thesis.core.entity.processinfo;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum StateType implements EnumClass<Integer> {

    START(1),
    END(2),
    ASSIGNER(3),
    IS_ROLE_ASSIGNED(4),
    DECISION(5),
    WAITING_ACTIVITY(6),
    TASK_ACTIVITY(7);

    private Integer id;

    StateType(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    /**
     * The lookup scans values in order. A null id gives null, and any id outside 1 to 7 throws
     * IllegalArgumentException.
     */
    public static StateType fromId(Integer id) {
        if (id == null)
            return null;

        for (StateType at : StateType.values()) {
            if (at.getId().equals(id)) {
                return at;
            }
        }
        throw new IllegalArgumentException("Can't parse com.telsaria.thesis.core.entity.processinfo.StateType from value : " + id);
    }
}
