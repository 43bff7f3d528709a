package com.telsaria.thesis.core.app.mobile.rest.app.authorizationcode;

import com.telsaria.cuba.security.entity.User;

/**
 * Authorization code worker is need to give an authorization code to authentication user
 */
public interface AuthorizationCodeWorker {

    /**
     * Bean name under which the implementation is registered; callers look the worker up by this
     * string.
     */
    String NAME = "thesis_AuthorizationCodeWorker";

    /**
     * Generates an authorization code for user
     * @param user  user to give the code
     * @return  authorization code
     */
    String createAuthorizationCode(User user);

    /**
     * Consumes an authorization code, so the code is removed
     * @param code  authorization code
     * @return user to which the code belongs
     */
    User consumeAuthorizationCode(String code);
}
