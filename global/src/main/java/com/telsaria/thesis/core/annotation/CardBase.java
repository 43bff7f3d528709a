package com.telsaria.thesis.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention lets code find this marker by reflection while the application runs; with a
 * shorter retention any lookup of it at run time would see nothing.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
/**
 * Маркер для сущностей, являющихся базовыми для документов.
 */
public @interface CardBase {
}
