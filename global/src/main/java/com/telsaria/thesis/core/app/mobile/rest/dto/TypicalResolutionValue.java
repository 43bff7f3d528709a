/*
 * Holds an id, a name, a text and a delete_ts date for one entry, all null until set. Each setter
 * returns the instance so an entry can be built in one chained expression.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class TypicalResolutionValue implements Serializable {

    protected UUID id;

    protected String name;

    protected String text;

    /**
     * The Date is kept by reference, not copied, so changing the object passed in also changes
     * what getDelete_ts returns.
     */
    protected Date delete_ts;

    public UUID getId() {
        return id;
    }

    public TypicalResolutionValue setId(UUID id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public TypicalResolutionValue setName(String name) {
        this.name = name;
        return this;
    }

    public String getText() {
        return text;
    }

    public TypicalResolutionValue setText(String text) {
        this.text = text;
        return this;
    }

    public Date getDelete_ts() {
        return delete_ts;
    }

    public TypicalResolutionValue setDelete_ts(Date delete_ts) {
        this.delete_ts = delete_ts;
        return this;
    }
}
