/*
 * Tokens live in one concurrent map keyed by token value, so they exist only on this node and are
 * lost on restart. storeAccessToken creates an entry, putSessionId later binds a session to it,
 * and the getters read fields of that same entry. Lookups by authentication key or login scan
 * every entry.
 */
package com.telsaria.thesis.core.app.mobile.rest.auth;

import com.telsaria.cuba.core.global.TimeSource;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * The mobile REST API's access tokens, kept in this node's memory by token value: the serialized token and its
 * authentication, the authentication's key, the expiration, the user's login and the middleware session bound to
 * the token. {@link #deleteExpiredTokens()} (a scheduled task) drops those whose expiration has passed.
 */
@Component(ServerTokenStore.NAME)
public class ServerTokenStoreImpl implements ServerTokenStore {

    @Inject
    protected TimeSource timeSource;

    protected final Map<String, StoredToken> tokens = new ConcurrentHashMap<>();

    protected static class StoredToken {
        protected final byte[] accessToken;
        protected final String authenticationKey;
        protected final byte[] authentication;
        protected final Date expiration;
        protected final String userLogin;
        /**
         * The only mutable field, set after the token is stored; it is volatile so that a session
         * bound on one thread is seen by readers on other threads.
         */
        protected volatile UUID sessionId;

        protected StoredToken(byte[] accessToken, String authenticationKey, byte[] authentication, Date expiration,
                              String userLogin) {
            this.accessToken = accessToken;
            this.authenticationKey = authenticationKey;
            this.authentication = authentication;
            this.expiration = expiration;
            this.userLogin = userLogin;
        }
    }

    @Override
    public byte[] getAccessTokenByAuthentication(String key) {
        // Returns the first match in the map's iteration order, which is unspecified, so with
        // several tokens for one key any of them may come back; key must not be null while any
        // token is stored.
        return tokens.values().stream()
                .filter(token -> key.equals(token.authenticationKey))
                .map(token -> token.accessToken)
                .findFirst().orElse(null);
    }

    @Override
    public Set<String> getAccessTokenValuesByUserLogin(String userLogin) {
        // A null login matches nothing and yields an empty set.
        return tokens.entrySet().stream()
                .filter(entry -> userLogin != null && userLogin.equals(entry.getValue().userLogin))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    @Override
    public void storeAccessToken(String accessTokenId, byte[] accessToken, String authenticationId,
                                 byte[] authentication, Date expiration, String userLogin) {
        // Storing under an existing token value replaces that entry, and the replacement carries
        // no session id.
        tokens.put(accessTokenId, new StoredToken(accessToken, authenticationId, authentication, expiration, userLogin));
    }

    @Override
    public byte[] getAccessTokenByTokenValue(String tokenValue) {
        StoredToken token = tokens.get(tokenValue);
        return token == null ? null : token.accessToken;
    }

    @Override
    public byte[] getAuthenticationByTokenValue(String tokenValue) {
        StoredToken token = tokens.get(tokenValue);
        return token == null ? null : token.authentication;
    }

    @Override
    public UUID getSessionIdByTokenValue(String tokenValue) {
        StoredToken token = tokens.get(tokenValue);
        return token == null ? null : token.sessionId;
    }

    @Override
    public UUID putSessionId(String tokenValue, UUID sessionId) {
        StoredToken token = tokens.get(tokenValue);
        if (token == null) {
            // Null tells the caller that no token had this value and nothing was bound; otherwise
            // the given id is echoed back.
            return null;
        }
        token.sessionId = sessionId;
        return sessionId;
    }

    @Override
    public void removeAccessToken(String tokenValue) {
        tokens.remove(tokenValue);
    }

    @Override
    public void deleteExpiredTokens() {
        Date now = timeSource.currentTimestamp();
        // Removing through the values view drops the map entries. A token without an expiration is
        // never removed, and one expiring exactly now is kept, since before is strict.
        tokens.values().removeIf(token -> token.expiration != null && token.expiration.before(now));
    }
}
