/*
 * Declares the contract for a store of access tokens and their authentications, both held as byte
 * arrays and looked up by token value, authentication key or user login, plus session IDs tied to
 * a token value and removal of expired tokens.
 */
package com.telsaria.thesis.core.app.mobile.rest.auth;

import java.util.Date;
import java.util.Set;
import java.util.UUID;

public interface ServerTokenStore {

    public static final String NAME = "thesis_serverTokenStore";

    byte[] getAccessTokenByAuthentication(String key);

    Set<String> getAccessTokenValuesByUserLogin(String userLogin);

    void storeAccessToken(String accessTokenId, byte[] accessToken, String authenticationId,
                          byte[] authentication, Date expiration, String userLogin);

    byte[] getAccessTokenByTokenValue(String tokenValue);

    byte[] getAuthenticationByTokenValue(String tokenValue);

    UUID getSessionIdByTokenValue(String tokenValue);

    UUID putSessionId(String tokenValue, UUID sessionId);

    void removeAccessToken(String tokenValue);

    void deleteExpiredTokens();
}
