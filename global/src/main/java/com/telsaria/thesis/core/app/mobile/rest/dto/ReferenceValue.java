/*
 * Holds one reference entry: an id, a string value and a delete_ts date, all null until set. Each
 * setter returns the instance for chaining.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class ReferenceValue implements Serializable {
    protected UUID id;

    protected String value;

    /**
     * The Date object is stored as given, so changing it afterwards also changes what getDelete_ts
     * returns.
     */
    protected Date delete_ts;

    public String getValue() {
        return value;
    }

    public ReferenceValue setValue(String value) {
        this.value = value;
        return this;
    }

    public UUID getId() {
        return id;
    }

    public ReferenceValue setId(UUID id) {
        this.id = id;
        return this;
    }

    public Date getDelete_ts() {
        return delete_ts;
    }

    public ReferenceValue setDelete_ts(Date delete_ts) {
        this.delete_ts = delete_ts;
        return this;
    }
}
