/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.events;

import javax.annotation.Nullable;
import java.io.Serializable;
import java.util.*;

/** The attributes of an entity changed in a transaction, each with its value before the change. */
public class AttributeChanges implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> oldValues;

    /** @param oldValues the old value of each changed attribute, by name */
    public AttributeChanges(Map<String, Object> oldValues) {
        this.oldValues = Collections.unmodifiableMap(new LinkedHashMap<>(oldValues));
    }

    public Set<String> getAttributes() {
        return oldValues.keySet();
    }

    public boolean isChanged(String attributeName) {
        return oldValues.containsKey(attributeName);
    }

    public boolean isChanged() {
        return !oldValues.isEmpty();
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <V> V getOldValue(String attributeName) {
        return (V) oldValues.get(attributeName);
    }

    @Override
    public String toString() {
        return "AttributeChanges" + oldValues.keySet();
    }
}
