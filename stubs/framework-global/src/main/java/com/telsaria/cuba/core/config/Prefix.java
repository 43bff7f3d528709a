/* Stand-in for the framework (cuba config), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.config;

import java.lang.annotation.*;

/** Prefix of the property names of a config interface whose methods name no @Property. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Prefix {
    String value();
}
