/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.lang.annotation.*;

/** How an exception is logged when it passes the service boundary. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Logging {
    Type value();

    enum Type {
        FULL,
        BRIEF,
        NONE
    }
}
