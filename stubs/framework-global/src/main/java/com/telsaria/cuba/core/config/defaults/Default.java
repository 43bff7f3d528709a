/* Stand-in for the framework (cuba config), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.config.defaults;

import java.lang.annotation.*;

/** Default value of a config property that has no value set. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Default {
    String value() default "";
}
