package com.telsaria.thesis.core.app.mobile.rest.dto.value;

/**
 * Общий интерфейс для всех примитивных типов, которые можно преобразовать в строку.
 */
public interface PrimitivePropertyValue extends CardPropertyValue {

    /**
     * Text form of a primitive value, used wherever a single string is needed.
     */
    String getValueAsString();
}
