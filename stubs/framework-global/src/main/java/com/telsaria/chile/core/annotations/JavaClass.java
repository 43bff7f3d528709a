/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.annotations;

import java.lang.annotation.*;

/** The Java class a datatype handles. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JavaClass {
    Class value();
}
