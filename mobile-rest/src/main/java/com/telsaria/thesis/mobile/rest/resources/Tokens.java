/*
 * Handles POST /oauth/revoke. It first checks that the caller is an authenticated client, then
 * asks the injected OAuthTokenRevoker to revoke the given access token on that client's behalf.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.thesis.mobile.rest.auth.OAuthTokenRevoker;

import java.security.Principal;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller(Tokens.NAME)
@RequestMapping(value = "/oauth", produces = "application/json;charset=UTF-8")
public class Tokens {
    public static final String NAME = "thesis_TokensRestController";

    @Inject
    protected OAuthTokenRevoker oAuthTokenRevoker;

    private static final Logger log = LoggerFactory.getLogger(Tokens.class);

    @RequestMapping(value = "/revoke", method = RequestMethod.POST)
    public ResponseEntity revokeToken(@RequestParam("token") String token, Principal principal) {
        // Spring supplies the request principal. Anything that is not an Authentication, including
        // null, is refused before the revoker runs, because the revoker call needs the client
        // Authentication.
        if (!(principal instanceof Authentication)) {
            throw new InsufficientAuthenticationException(
                    "There is no client authentication. Try adding an appropriate authentication filter.");
        }

        log.info("POST /oauth/revoke");

        // The revoker returns the revoked token value, or null when nothing was revoked. Both
        // cases end with an empty 200 response, so the caller cannot tell them apart; only the
        // debug log records the difference.
        String revokedTokenValue = oAuthTokenRevoker.revokeAccessToken(token, (Authentication) principal);
        if (revokedTokenValue == null) {
            log.debug("No token was revoked.");
        }

        return new ResponseEntity(HttpStatus.OK);
    }
}
