/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.annotations;

import java.lang.annotation.*;

/** Instance name of an entity: "format|property1,property2" or "#method|properties". */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface NamePattern {
    String value();
}
