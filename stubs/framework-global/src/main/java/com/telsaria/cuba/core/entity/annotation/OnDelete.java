/* Stand-in for the framework (cuba entity annotations), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity.annotation;

import com.telsaria.cuba.core.global.DeletePolicy;

import java.lang.annotation.*;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface OnDelete {
    DeletePolicy value() default DeletePolicy.CASCADE;
}
