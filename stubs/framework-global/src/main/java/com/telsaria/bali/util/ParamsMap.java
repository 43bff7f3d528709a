/* Stand-in for the framework (bali), written from the project's callers; not the maker's code. */
package com.telsaria.bali.util;

import java.util.HashMap;
import java.util.Map;

/** A map of parameters from name-value pairs: {@code ParamsMap.of("a", 1, "b", 2)}. */
public final class ParamsMap {

    private ParamsMap() {
    }

    public static Map<String, Object> of(Object... nameValuePairs) {
        if (nameValuePairs.length % 2 != 0)
            throw new IllegalArgumentException("Names and values must come in pairs");
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < nameValuePairs.length; i += 2)
            map.put((String) nameValuePairs[i], nameValuePairs[i + 1]);
        return map;
    }
}
