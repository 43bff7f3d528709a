/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.annotations;

import java.lang.annotation.*;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MetaClass {
    String name();
}
