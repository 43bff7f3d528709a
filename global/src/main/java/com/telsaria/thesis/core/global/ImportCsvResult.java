/*
 * Collects CSV import errors, grouping row numbers under each error text and flagging that at
 * least one error was added, and renders one error with its rows as text.
 */
package com.telsaria.thesis.core.global;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class ImportCsvResult implements Serializable {
    boolean hasError = false;

    Map<String, Set<Integer>> errors = new HashMap<>();

    public ImportCsvResult() {}

    /**
     * Stores the given map and flag as they are, so hasError is not derived from the map's
     * contents.
     */
    public ImportCsvResult(boolean hasError, Map<String, Set<Integer>> errors) {
        this.hasError = hasError;
        this.errors = errors;
    }

    public ImportCsvResult addError(String stringError, Integer row) {
        // Rows keep insertion order and duplicates collapse, so adding row 3 twice lists it once.
        // Every call sets hasError, and returning this allows chaining.
        Set<Integer> rows = errors.computeIfAbsent(stringError, k -> new LinkedHashSet<>());
        rows.add(row);
        hasError = true;
        return this;
    }

    public boolean getHasError() {
        return hasError;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public Map<String, Set<Integer>> getErrors() {
        return errors;
    }

    public void setErrors(Map<String, Set<Integer>> errors) {
        this.errors = errors;
    }

    /**
     * Returns "" for an unknown error text or one with no rows. Otherwise, rows {5, 7} under "Bad
     * date" give "Bad date: 5, 7", with the delete removing the trailing ", ".
     */
    public String toStringError(String err) {
        if (!errors.isEmpty()) {
            Set<Integer> rows = errors.get(err);
            if (CollectionUtils.isNotEmpty(rows)) {
                StringBuilder sb = new StringBuilder(err + ": ");
                for (Integer i : rows) {
                    sb.append(i).append(", ");
                }
                sb.delete(sb.length() - 2, sb.length());
                return sb.toString();
            }
        }

        return "";
    }
}
