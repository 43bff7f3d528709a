/*
 * Accumulates validation errors in insertion order. Each error is a map with "message" and
 * "properties" keys, plus "item_id" when it concerns a composition item. hasErrors reports whether
 * any error was recorded.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.creator.validation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class ValidationResult {

    protected List<Map<String, Object>> errors = Lists.newArrayList();

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * A blank or null message is silently ignored, so nothing is recorded and hasErrors stays
     * unaffected.
     */
    public void addError(String message, String... properties) {
        if (StringUtils.isNotBlank(message)) {
            errors.add(createMap(message, null, properties));
        }
    }

    public void addError(String message, UUID itemId, String... properties) {
        if (StringUtils.isNotBlank(message)) {
            errors.add(createMap(message, itemId, properties));
        }
    }

    /**
     * Returns the live internal list, so changes made by callers alter this result.
     */
    public List<Map<String, Object>> getErrors() {
        return errors;
    }

    protected Map<String, Object> createMap(String message, UUID itemId, String... properties) {
        Map<String, Object> map = Maps.newHashMap();
        // The varargs array is stored as given, and it is an empty array when no property names
        // are passed.
        map.put("properties", properties);
        map.put("message", message);
        if (itemId != null) {
            map.put("item_id", itemId);
        }
        return map;
    }
}
