package com.telsaria.thesis.core.app;

import java.util.Map;

/**
 * Reads and writes configuration property files by file name.
 */
public interface ConfigPropertiesService {

    /**
     * Bean name; it carries the "docflow_" prefix.
     */
    String NAME = "docflow_ConfigPropertiesService";

    /**
     * Returns a raw Map, so the types of keys and values are not checked at compile time.
     */
    Map readConfig(String filename);

    /**
     * The parameter map is written to the named file.
     */
    void writeConfig(String filename, Map<String, Object> paramMap);

    /**
     * Извлекает информацию по свойствам вставляемым в модуль core, для используемого стенда
     *
     * @param propName имя свойства
     */
    String getCoreProperty(String propName);
}
