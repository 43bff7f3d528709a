/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.screen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a controller method as a listener of a screen or component event. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Subscribe {
    String value() default "";

    String id() default "";

    Target target() default Target.COMPONENT;

    enum Target {
        COMPONENT, CONTROLLER, FRAME, PARENT_CONTROLLER, DATA_CONTEXT
    }
}
