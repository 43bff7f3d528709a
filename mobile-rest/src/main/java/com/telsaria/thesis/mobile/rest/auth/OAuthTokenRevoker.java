package com.telsaria.thesis.mobile.rest.auth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.exceptions.InvalidGrantException;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.TokenStore;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

/**
 * Revokes an access token (and its refresh token) at the request of the OAuth client it was issued to.
 */
@ManagedBean(OAuthTokenRevoker.NAME)
public class OAuthTokenRevoker {

    public static final String NAME = "thesis_OAuthTokenRevoker";

    private static final Logger log = LoggerFactory.getLogger(OAuthTokenRevoker.class);

    @Inject
    protected TokenStore tokenStore;

    /**
     * Removes the token from the token store. Returns the revoked token's value, or null when the store
     * holds no such token; a client may only revoke its own tokens.
     */
    public String revokeAccessToken(String token, Authentication clientAuthentication) {
        OAuth2AccessToken accessToken = tokenStore.readAccessToken(token);
        if (accessToken == null) {
            return null;
        }
        OAuth2Authentication authentication = tokenStore.readAuthentication(accessToken);
        if (authentication != null) {
            String clientId = authentication.getAuthorizationRequest().getClientId();
            if (clientId == null || !clientId.equals(clientAuthentication.getName())) {
                throw new InvalidGrantException("Cannot revoke tokens issued to another client");
            }
        }
        if (accessToken.getRefreshToken() != null) {
            tokenStore.removeRefreshToken(accessToken.getRefreshToken());
        }
        tokenStore.removeAccessToken(accessToken);
        log.debug("Access token revoked, initiator: {}", TokenRevocationInitiator.CLIENT);
        return accessToken.getValue();
    }
}
