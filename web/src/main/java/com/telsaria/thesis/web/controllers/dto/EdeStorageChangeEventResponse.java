package com.telsaria.thesis.web.controllers.dto;

import java.io.Serializable;

/** The storage callback's answer to the external document editor: {"error": 0} or {"error": 1}. */
public class EdeStorageChangeEventResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    protected int error;

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }
}
