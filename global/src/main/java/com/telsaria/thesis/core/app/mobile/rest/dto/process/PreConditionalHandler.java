package com.telsaria.thesis.core.app.mobile.rest.dto.process;

import java.io.Serializable;

/**
 * Script handler that the mobile client must run before a transition, by its id in the handler chain.
 */
public class PreConditionalHandler implements Serializable {

    private static final long serialVersionUID = 205406653954133768L;

    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
