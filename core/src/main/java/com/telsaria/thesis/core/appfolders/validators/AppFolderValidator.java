package com.telsaria.thesis.core.appfolders.validators;

import java.io.Serializable;
import java.util.Map;

/**
 * Валидатор AppFolder
 * Суть - цепочка ответственности
 */
public interface AppFolderValidator extends Serializable {

    /**
     * Установить следующий элемент цепочки валидации
     *
     * @param validator
     */
    void setNext(AppFolderValidator validator);

    /**
     * Выполнить валидацию
     *
     * @param params параметры валидации
     */
    void validate(Map<String, Object> params);
}
