/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

/** Finds Spring beans by name or type. */
public interface BeanLocator {

    String NAME = "cuba_BeanLocator";

    <T> T get(String name);

    <T> T get(Class<T> beanType);

    <T> T get(String name, Class<T> beanType);

    /** A new instance of a prototype bean made with the arguments. */
    <T> T getPrototype(String name, Object... args);
}
