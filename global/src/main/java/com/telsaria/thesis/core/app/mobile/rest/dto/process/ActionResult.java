package com.telsaria.thesis.core.app.mobile.rest.dto.process;

import java.io.Serializable;

/**
 * Outcome of a mobile process action: the HTTP code (as a string) the REST resource answers with, and a message for the user.
 */
public class ActionResult implements Serializable {

    private static final long serialVersionUID = 822281474085025907L;

    protected String httpCode;
    protected String message;

    public String getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(String httpCode) {
        this.httpCode = httpCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
