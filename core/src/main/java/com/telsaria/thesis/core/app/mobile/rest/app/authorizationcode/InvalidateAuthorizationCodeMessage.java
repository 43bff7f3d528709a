package com.telsaria.thesis.core.app.mobile.rest.app.authorizationcode;

import java.io.Serializable;

/**
 * Cluster message: an authorization code was consumed or revoked on another node.
 */
public class InvalidateAuthorizationCodeMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String code;

    public InvalidateAuthorizationCodeMessage(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
