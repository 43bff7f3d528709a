/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.annotations;

import java.lang.annotation.*;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Composition {
}
