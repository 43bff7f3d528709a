/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.lang.annotation.*;

/** DDL generation hints of an entity. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DdlGeneration {
    String[] unmappedColumns() default {};
}
