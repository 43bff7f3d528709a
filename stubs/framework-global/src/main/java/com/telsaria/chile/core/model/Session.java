/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.model;

import java.util.Collection;

import javax.annotation.Nullable;

/** All meta-classes known to the application. */
public interface Session {

    @Nullable
    MetaClass getClass(String name);

    MetaClass getClassNN(String name);

    @Nullable
    MetaClass getClass(Class<?> javaClass);

    MetaClass getClassNN(Class<?> javaClass);

    Collection<MetaClass> getClasses();
}
