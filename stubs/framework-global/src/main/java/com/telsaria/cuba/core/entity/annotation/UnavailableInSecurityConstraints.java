/* Stand-in for the framework (cuba entity annotations), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity.annotation;

import java.lang.annotation.*;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface UnavailableInSecurityConstraints {
    
}
