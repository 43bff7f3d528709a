/*
 * Checks token cleanup in the server token store against a started core context. The first test
 * stores an expired token and a live token for a random login and runs the expiry sweep. It then
 * creates a user with that login, deletes the user and expects no tokens left. The second test
 * stores a token for a fresh user and expects it gone once that user is deactivated. Tokens are
 * stored against a login string, which is the only link between a token and a user in these tests.
 */
package com.telsaria.thesis.core.app.mobile.rest.auth;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.security.entity.Group;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.CoreTestContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mobile REST API's tokens: the scheduled deleteExpiredTokens drops the expired ones only, and the tokens of a
 * user are dropped when the user is deleted (the project's user listener).
 */
class ServerTokenStoreTest {

    /**
     * The core context is started once for the class, before any bean is looked up through
     * AppBeans.
     */
    @BeforeAll
    static void start() {
        CoreTestContext.start();
    }

    @Test
    void expiredTokensAndTheTokensOfADeletedUserAreRemoved() {
        ServerTokenStore store = AppBeans.get(ServerTokenStore.NAME);
        // A random login such as "mobile3f2a9c1d" ("mobile" plus the first 8 characters of a
        // UUID), so tokens from earlier runs don't match this login's lookups.
        String login = "mobile" + UUID.randomUUID().toString().substring(0, 8);
        long now = System.currentTimeMillis();
        // Expired one minute ago (now minus 60,000 ms), so the sweep must remove it.
        store.storeAccessToken("old-" + login, new byte[]{1}, "auth-old", new byte[]{2}, new Date(now - 60_000), login);
        // Valid for one more hour (now plus 3,600,000 ms), so the sweep must keep it; both tokens
        // share the login.
        store.storeAccessToken("new-" + login, new byte[]{3}, "auth-new", new byte[]{4}, new Date(now + 3_600_000), login);

        store.deleteExpiredTokens();

        assertNull(store.getAccessTokenByTokenValue("old-" + login));
        // Only the live token's value is left for the login, which shows that the sweep removed
        // only the expired token.
        assertEquals(Collections.singleton("new-" + login), store.getAccessTokenValuesByUserLogin(login));

        Persistence persistence = AppBeans.get(Persistence.class);
        // The user is created only after the tokens exist, and in its own committed transaction,
        // so the deletion below is a separate commit for the user listener to react to.
        UUID userId = persistence.callInTransaction(em -> {
            TsUser user = AppBeans.get(Metadata.class).create(TsUser.class);
            user.setLogin(login);
            user.setLoginLowerCase(login);
            // A user needs a group; the group named 'Company' is looked up by name and is expected
            // to exist in the test database.
            user.setGroup(em.createQuery("select g from sec$Group g where g.name = 'Company'", Group.class).getFirstResult());
            em.persist(user);
            return user.getId();
        });
        persistence.runInTransaction(em -> em.remove(em.find(User.class, userId)));

        // The hour-valid token that survived the sweep is gone too, so it was the user's deletion
        // that removed it, not expiry.
        assertTrue(store.getAccessTokenValuesByUserLogin(login).isEmpty());
    }

    /** A user without an employee who is deactivated loses his tokens (the user listener's query writes him first). */
    @Test
    void theTokensOfADeactivatedUserAreRemoved() {
        ServerTokenStore store = AppBeans.get(ServerTokenStore.NAME);
        String login = "mobile" + UUID.randomUUID().toString().substring(0, 8);
        Persistence persistence = AppBeans.get(Persistence.class);
        UUID userId = persistence.callInTransaction(em -> {
            TsUser user = AppBeans.get(Metadata.class).create(TsUser.class);
            user.setLogin(login);
            user.setLoginLowerCase(login);
            user.setGroup(em.createQuery("select g from sec$Group g where g.name = 'Company'", Group.class).getFirstResult());
            em.persist(user);
            return user.getId();
        });
        // The token is stored after the user is committed and is valid for an hour, so expiry
        // plays no part here.
        store.storeAccessToken("token-" + login, new byte[]{1}, "auth-" + login, new byte[]{2},
                new Date(System.currentTimeMillis() + 3_600_000), login);
        try {
            // Deactivation is the only change made to the user, in its own transaction.
            persistence.runInTransaction(em -> em.find(User.class, userId).setActive(false));

            assertTrue(store.getAccessTokenValuesByUserLogin(login).isEmpty());
        } finally {
            // The user is removed even when the assertion fails, so no inactive user with a random
            // login stays behind.
            persistence.runInTransaction(em -> em.remove(em.find(User.class, userId)));
        }
    }
}
