/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.bali.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Builds parameter maps: ParamsMap.of(k, v, ...) or ParamsMap.empty().pair(k, v).create(). */
public final class ParamsMap {

    private final Map<String, Object> params = new HashMap<>();

    private ParamsMap() {
    }

    public static ParamsMap empty() {
        return new ParamsMap();
    }

    public static Map<String, Object> of(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    public static Map<String, Object> of(String k1, Object v1, String k2, Object v2) {
        Map<String, Object> map = of(k1, v1);
        map.put(k2, v2);
        return map;
    }

    public static Map<String, Object> of(String k1, Object v1, String k2, Object v2, String k3, Object v3) {
        Map<String, Object> map = of(k1, v1, k2, v2);
        map.put(k3, v3);
        return map;
    }

    public static Map<String, Object> of(String k1, Object v1, String k2, Object v2, String k3, Object v3,
                                         String k4, Object v4) {
        Map<String, Object> map = of(k1, v1, k2, v2, k3, v3);
        map.put(k4, v4);
        return map;
    }

    public ParamsMap pair(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public ParamsMap pair(boolean condition, String key, Object value) {
        if (condition) {
            params.put(key, value);
        }
        return this;
    }

    public Map<String, Object> create() {
        return Collections.unmodifiableMap(params);
    }
}
