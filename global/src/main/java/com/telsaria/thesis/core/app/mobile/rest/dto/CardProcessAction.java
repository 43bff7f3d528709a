/*
 * Describes one action on a card process: its name, a process ID, an assignment ID and two lists
 * of form maps. Setters return this for chaining, and there is no equals or hashCode, so instances
 * compare by reference.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CardProcessAction implements Serializable {
    protected String name;

    protected UUID procId;

    protected UUID assignmentId;

    /**
     * Each entry maps string keys to untyped values, so readers must cast what they take out;
     * formValues has the same shape.
     */
    protected List<Map<String, Object>> formParams;

    protected List<Map<String, Object>> formValues;

    public String getName() {
        return name;
    }

    public CardProcessAction setName(String name) {
        this.name = name;
        return this;
    }

    public UUID getAssignmentId() {
        return assignmentId;
    }

    public CardProcessAction setAssignmentId(UUID assignmentId) {
        this.assignmentId = assignmentId;
        return this;
    }

    public UUID getProcId() {
        return procId;
    }

    public CardProcessAction setProcId(UUID procId) {
        this.procId = procId;
        return this;
    }

    public List<Map<String, Object>> getFormParams() {
        return formParams;
    }

    public CardProcessAction setFormParams(List<Map<String, Object>> formParams) {
        this.formParams = formParams;
        return this;
    }

    public List<Map<String, Object>> getFormValues() {
        return formValues;
    }

    public CardProcessAction setFormValues(List<Map<String, Object>> formValues) {
        this.formValues = formValues;
        return this;
    }
}
