/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.sys;

import java.util.HashMap;
import java.util.Map;

/** Gives components unique test ids within a UI: a repeated id gets a running number. */
public class TestIdManager {

    protected final Map<String, Integer> ids = new HashMap<>();

    public String getTestId(String baseId) {
        String id = normalize(baseId);
        Integer number = ids.get(id);
        if (number == null) {
            ids.put(id, 0);
            return id;
        }
        ids.put(id, number + 1);
        return id + "_" + (number + 1);
    }

    public String normalize(String id) {
        return id == null ? null : id.replaceAll("[^\\w.-]", "_");
    }

    public void reset() {
        ids.clear();
    }
}
