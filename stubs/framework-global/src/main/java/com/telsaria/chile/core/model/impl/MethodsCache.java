/* Stand-in for the framework (chile metadata layer), written from the project's callers; not the maker's code. */
package com.telsaria.chile.core.model.impl;

/** Calls the accessors of an instance's properties by name (the field where there is no accessor). */
public class MethodsCache {

    private static final MethodsCache INSTANCE = new MethodsCache();

    public static MethodsCache getInstance() {
        return INSTANCE;
    }

    public void invokeSetter(Object object, String property, Object value) {
        PropertyAccess.setRaw(object, property, value);
    }
}
