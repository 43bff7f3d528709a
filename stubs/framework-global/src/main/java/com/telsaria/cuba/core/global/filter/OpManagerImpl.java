/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global.filter;

import com.telsaria.cuba.core.entity.Entity;

import java.util.Date;
import java.util.EnumSet;
import java.util.UUID;

import static com.telsaria.cuba.core.global.filter.Op.*;

/** The operations a filter condition offers for a property of the given Java type. */
public class OpManagerImpl {

    public EnumSet<Op> availableOps(Class javaClass) {
        if (String.class.equals(javaClass)) {
            return EnumSet.of(EQUAL, IN, NOT_IN, NOT_EQUAL, CONTAINS, DOES_NOT_CONTAIN, NOT_EMPTY, STARTS_WITH, ENDS_WITH);
        }
        if (Date.class.isAssignableFrom(javaClass)) {
            return EnumSet.of(EQUAL, IN, NOT_IN, NOT_EQUAL, GREATER, GREATER_OR_EQUAL, LESSER, LESSER_OR_EQUAL,
                    NOT_EMPTY, DATE_INTERVAL);
        }
        if (Number.class.isAssignableFrom(javaClass)) {
            return EnumSet.of(EQUAL, IN, NOT_IN, NOT_EQUAL, GREATER, GREATER_OR_EQUAL, LESSER, LESSER_OR_EQUAL,
                    NOT_EMPTY);
        }
        if (Boolean.class.equals(javaClass)) {
            return EnumSet.of(EQUAL, NOT_EQUAL, NOT_EMPTY);
        }
        if (javaClass.isEnum() || UUID.class.equals(javaClass) || Entity.class.isAssignableFrom(javaClass)) {
            return EnumSet.of(EQUAL, IN, NOT_IN, NOT_EQUAL, NOT_EMPTY);
        }
        return EnumSet.of(EQUAL, NOT_EQUAL, NOT_EMPTY);
    }
}
