/*
 * Holds a configured map of fully qualified class-name pairs and, after construction, resolves
 * each pair into Class objects in mixInMap, which getMixInMap exposes. setMixInClassesMap has to
 * run before resolveClasses, otherwise the loop has no map to read.
 */
package com.telsaria.thesis.mobile.rest.json.mixins;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JacksonMixInManager {

    protected Map<String, String> mixInClassesMap;

    protected Map<Class, Class> mixInMap = Maps.newHashMap();

    protected Log log = LogFactory.getLog(JacksonMixInManager.class);

    @PostConstruct
    public void resolveClasses() {
        for (Map.Entry<String, String> entry : mixInClassesMap.entrySet()) {
            try {
                mixInMap.put(Class.forName(entry.getKey()), Class.forName(entry.getValue()));
            } catch (ClassNotFoundException e) {
                log.error(ExceptionUtils.getStackTrace(e));
            }
        }
    }

    public Map<String, String> getMixInClassesMap() {
        return mixInClassesMap;
    }

    public void setMixInClassesMap(Map<String, String> mixInClassesMap) {
        this.mixInClassesMap = mixInClassesMap;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<Class, Class> getMixInMap() {
        return mixInMap;
    }
}
