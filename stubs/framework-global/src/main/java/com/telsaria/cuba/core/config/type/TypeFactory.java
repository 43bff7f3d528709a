/* Stand-in for the framework (cuba config), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.config.type;

/** Builds the value of a config property from its stored string. */
public abstract class TypeFactory {
    public abstract Object build(String string);
}
