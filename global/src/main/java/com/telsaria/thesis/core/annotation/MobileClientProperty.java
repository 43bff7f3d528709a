/*
 * Marker annotation for fields and methods with no members; SOURCE retention keeps it out of class
 * files and reflection.
 */
package com.telsaria.thesis.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.SOURCE)
public @interface MobileClientProperty {
}
