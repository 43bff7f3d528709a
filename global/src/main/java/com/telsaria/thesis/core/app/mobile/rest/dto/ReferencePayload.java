/*
 * Holds an id, an entity name and a list of ReferenceValue items. Each setter returns the instance
 * for chaining.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class ReferencePayload implements Serializable {

    private UUID id;

    private String entityName;

    /**
     * Null until set, and stored as given rather than copied, so later edits to the caller's list
     * show through.
     */
    private List<ReferenceValue> values;

    public UUID getId() {
        return id;
    }

    public ReferencePayload setId(UUID id) {
        this.id = id;
        return this;
    }

    public String getEntityName() {
        return entityName;
    }

    public ReferencePayload setEntityName(String entityName) {
        this.entityName = entityName;
        return this;
    }

    public List<ReferenceValue> getValues() {
        return values;
    }

    public ReferencePayload setValues(List<ReferenceValue> values) {
        this.values = values;
        return this;
    }
}
