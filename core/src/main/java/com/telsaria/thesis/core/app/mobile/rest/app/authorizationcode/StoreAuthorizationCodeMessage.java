package com.telsaria.thesis.core.app.mobile.rest.app.authorizationcode;

import com.telsaria.cuba.security.entity.User;

import java.io.Serializable;

/**
 * Cluster message: an authorization code was issued to a user on another node.
 */
public class StoreAuthorizationCodeMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String code;

    protected User user;

    public StoreAuthorizationCodeMessage(String code, User user) {
        this.code = code;
        this.user = user;
    }

    public String getCode() {
        return code;
    }

    public User getUser() {
        return user;
    }
}
