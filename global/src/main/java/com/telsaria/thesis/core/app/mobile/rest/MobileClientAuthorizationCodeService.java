/*
 * Declares exchanging an authorization code string for a User.
 */
package com.telsaria.thesis.core.app.mobile.rest;

import com.telsaria.cuba.security.entity.User;

public interface MobileClientAuthorizationCodeService {

    String NAME = "thesis_mobileClientAuthorizationCodeService";

    User consumeAuthorizationCode(String authorizationCode);
}
