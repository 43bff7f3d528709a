/* Stand-in for the framework (cuba config), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.config.type;

import java.lang.annotation.*;

/** The factory that builds a config property's value from its string. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Factory {
    Class<? extends TypeFactory> factory();
}
