/*
 * Holds a form description as loosely typed data: a screen id, a list of field descriptions, and a
 * map of signature settings. Nothing is checked or copied, so the list and maps are kept exactly
 * as given.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.process;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Form the mobile client shows before a transition: the screen id, its fields and its signature settings.
 */
public class ProcessForm implements Serializable {

    private static final long serialVersionUID = 192894150125036899L;

    protected String id;
    /**
     * Holds one map per field; this class does not fix which keys a field map holds.
     */
    protected List<Map<String, Object>> fields;
    protected Map<String, Object> signatureSettings;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Map<String, Object>> getFields() {
        return fields;
    }

    public void setFields(List<Map<String, Object>> fields) {
        this.fields = fields;
    }

    public Map<String, Object> getSignatureSettings() {
        return signatureSettings;
    }

    public void setSignatureSettings(Map<String, Object> signatureSettings) {
        this.signatureSettings = signatureSettings;
    }
}
