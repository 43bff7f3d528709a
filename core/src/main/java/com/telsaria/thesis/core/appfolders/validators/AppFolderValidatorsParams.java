package com.telsaria.thesis.core.appfolders.validators;

import com.telsaria.thesis.core.entity.TsProcAppFolder;

import java.util.Map;

/**
 * Список возможных параметров, которые могут передаваться при вызове валидации папки
 * Используется для более удобной и надежной записи/чтения параметров
 */
public enum AppFolderValidatorsParams {

    //папка для активации валидаторов
    FOLDER,
    SCRIPT_TEXT,
    SCRIPT_NAME,
    //результат исполнения скрипта
    SCRIPT_EXECUTION_RESULT
    ;

    /**
     * Взять значение параметра из контекста
     * @param params контекст в котором происходит парсинг
     * @return параметр
     */
    public String getString(Map<String, Object> params) {
        // Throws ClassCastException if the stored value is not a String; a missing key gives null.
        return (String) params.get(name());
    }

    /**
     * Взять значение параметра из контекста
     * @param params контекст в котором происходит парсинг
     * @return параметр
     */
    public <T extends TsProcAppFolder> T getFolder(Map<String, Object> params) {
        // Unchecked cast: a wrong T only fails later, where the caller uses the result.
        return (T) params.get(name());
    }

    /**
     * Взять значение параметра из контекста
     * @param params контекст в котором происходит парсинг
     * @return параметр
     */
    public <T> T get(Map<String, Object> params) {
        return (T) params.get(name());
    }

    /**
     * Сохранить значение параметра в контекст
     * @param params контекст в котором происходит парсинг
     */
    public void set(Map<String, Object> params, Object value) {
        // Overwrites any earlier value, which is how a validator hands a result to the next one.
        params.put(name(), value);
    }
}
