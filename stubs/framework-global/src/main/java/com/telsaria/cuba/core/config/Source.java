/* Stand-in for the framework (cuba config), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.config;

import java.lang.annotation.*;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Source {
    SourceType type();
}
