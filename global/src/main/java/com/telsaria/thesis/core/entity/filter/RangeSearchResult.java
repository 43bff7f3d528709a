/*
 * Groups entity ids under string keys, keeping keys in insertion order and a running total of ids.
 * A page can then be cut across the groups as if all ids formed one flat sequence.
 */
package com.telsaria.thesis.core.entity.filter;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 *  Класс построен исходя из того, что Set сохраняет порядок добавления объектов, это не всегда так.
 */
@SuppressWarnings("unused")
public class RangeSearchResult implements Serializable {
    private Map<String, Set<UUID>> result = new LinkedHashMap<>();
    private int count;

    /**
     * A null value is stored under the key but adds nothing to the count.
     */
    public void put(String key, Set<UUID> value) {
        result.put(key, value);
        if (value != null) {
            count += value.size();
        }
    }

    public int getCount() {
        return count;
    }

    @Nullable
    public Map<String, Set<UUID>> getRange(int firstResult, int maxResults) {
        if (firstResult >= count) {
            return null;
        }
        int i = 0;
        int maxResult = firstResult + maxResults;
        Map<String, Set<UUID>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Set<UUID>> entry: this.result.entrySet()) {
            String name = entry.getKey();
            Set<UUID> ids = entry.getValue();
            if (ids == null) {
                continue;
            }
            for (UUID id: ids) {
                if (i >= firstResult && i < maxResult) {
                    Set<UUID> set = result.computeIfAbsent(name, k -> new HashSet<>());
                    set.add(id);
                } else if (i >= maxResult) {
                    // Once the window is passed, it stops early without visiting the remaining
                    // ids.
                    return result;
                }
                i++;
            }
        }
        return result;
    }
}
