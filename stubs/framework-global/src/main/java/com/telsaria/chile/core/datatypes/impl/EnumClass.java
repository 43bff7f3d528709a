/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.datatypes.impl;

/** An enum whose constants are stored by their id. */
public interface EnumClass<T> {
    T getId();
}
