/*
 * Runs the revoke resource against a small Spring context holding an in-memory token store,
 * OAuthTokenRevoker and Tokens. Before each test, the store gets access token "access-1" with
 * refresh token "refresh-1", both issued to client "mobile" for user "admin". Revoking as "mobile"
 * answers 200 and removes both tokens. Revoking as any other client throws InvalidGrantException
 * and leaves the access token in place.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.thesis.mobile.rest.auth.OAuthTokenRevoker;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.DefaultOAuth2RefreshToken;
import org.springframework.security.oauth2.common.exceptions.InvalidGrantException;
import org.springframework.security.oauth2.provider.DefaultAuthorizationRequest;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.InMemoryTokenStore;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

/** POST /oauth/revoke: the mobile client gives up its access token. */
class TokensTest {

    AnnotationConfigApplicationContext context;
    InMemoryTokenStore tokenStore;
    Tokens tokens;

    @BeforeEach
    void setUp() {
        // The InMemoryTokenStore bean satisfies the TokenStore that OAuthTokenRevoker injects. The
        // test reads that same store afterwards to see what was removed.
        context = new AnnotationConfigApplicationContext(InMemoryTokenStore.class, OAuthTokenRevoker.class, Tokens.class);
        tokenStore = context.getBean(InMemoryTokenStore.class);
        tokens = context.getBean(Tokens.class);

        DefaultOAuth2AccessToken token = new DefaultOAuth2AccessToken("access-1");
        token.setRefreshToken(new DefaultOAuth2RefreshToken("refresh-1"));
        // The authorization request's client id "mobile" is what revokeAccessToken compares with
        // the caller's authentication name.
        OAuth2Authentication authentication = new OAuth2Authentication(
                new DefaultAuthorizationRequest("mobile", Collections.singleton("rest-api")),
                new UsernamePasswordAuthenticationToken("admin", "secret", Collections.emptyList()));
        tokenStore.storeAccessToken(token, authentication);
        // The refresh token is stored on its own so the first test can check that revocation
        // removed it as well.
        tokenStore.storeRefreshToken(token.getRefreshToken(), authentication);
    }

    @AfterEach
    void tearDown() {
        // Each test builds a fresh context in setUp, so closing it here keeps one test's tokens
        // out of the next.
        context.close();
    }

    @Test
    void clientRevokesItsOwnTokenAndItsRefreshToken() {
        assertEquals(HttpStatus.OK, tokens.revokeToken("access-1", client("mobile")).getStatusCode());
        assertNull(tokenStore.readAccessToken("access-1"));
        // The access token carries "refresh-1", so the revoker removes it from the store together
        // with the access token.
        assertNull(tokenStore.readRefreshToken("refresh-1"));
    }

    @Test
    void anotherClientsTokenStays() {
        // The name "intruder" differs from "mobile". The revoker throws before it removes
        // anything, so "access-1" is still readable afterwards.
        assertThrows(InvalidGrantException.class, () -> tokens.revokeToken("access-1", client("intruder")));
        assertNotNull(tokenStore.readAccessToken("access-1"));
    }

    /**
     * The token's name is its principal, the client id given here, and that name is what the
     * revoker checks.
     */
    static UsernamePasswordAuthenticationToken client(String clientId) {
        return new UsernamePasswordAuthenticationToken(clientId, "", Collections.emptyList());
    }
}
