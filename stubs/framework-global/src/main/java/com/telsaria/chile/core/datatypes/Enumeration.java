/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.datatypes;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

import java.util.Arrays;
import java.util.List;

/** Range of a property whose values are the constants of an EnumClass enum. */
public class Enumeration<T extends Enum & EnumClass> {

    private final Class<T> javaClass;

    public Enumeration(Class<T> javaClass) {
        this.javaClass = javaClass;
    }

    public Class<T> getJavaClass() {
        return javaClass;
    }

    public List<T> getValues() {
        return Arrays.asList(javaClass.getEnumConstants());
    }

    /** The constant whose id equals the given value, or null. */
    public T parse(Object id) {
        for (T value : javaClass.getEnumConstants()) {
            if (value.getId() != null && value.getId().equals(id)) {
                return value;
            }
        }
        return null;
    }
}
