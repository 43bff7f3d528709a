/*
 * Lifecycle states of an office file keyed by Integer ids 10 to 50. fromId converts an id back
 * and, unlike most lookups in this package, throws on an unknown id.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum  OfficeFileState implements EnumClass<Integer> {
    ACTIVE(10),
    CLOSED(20),
    IN_ARCHIVE_REQUEST(30),
    ARCHIVED(40),
    DESTROYED(50);

    int id;

    OfficeFileState(int id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public static OfficeFileState fromId(Integer id){
        // Null is checked first to avoid unboxing it. After that, compareTo against each
        // constant's id is zero only for an equal value, so 25 reaches the IllegalStateException
        // naming the id.
        if (id == null)
            return null;
        else if(id.compareTo(ACTIVE.id) == 0)
            return ACTIVE;
        else if(id.compareTo(CLOSED.id) == 0)
            return CLOSED;
        else if(id.compareTo(IN_ARCHIVE_REQUEST.id) == 0)
            return IN_ARCHIVE_REQUEST;
        else if(id.compareTo(ARCHIVED.id) == 0)
            return ARCHIVED;
        else if(id.compareTo(DESTROYED.id) == 0)
            return DESTROYED;
        else
            throw new IllegalStateException("Can't parse OfficeFileState from id : " + id);
    }
}
