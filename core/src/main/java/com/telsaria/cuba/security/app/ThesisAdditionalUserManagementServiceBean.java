/*
 * Creates and stores a remember-me token for a user. It generates a random 32-character string of
 * letters and digits using SecureRandom. The token is saved with a reference to the user and the
 * given creation time in a single transaction, and the string is then returned to the caller.
 */
package com.telsaria.cuba.security.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.security.entity.RememberMeToken;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.security.app.ThesisAdditionalUserManagementService;

import java.security.SecureRandom;
import java.util.Date;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.stereotype.Service;

@Service("thesis_AdditionalUserManagementService")
public class ThesisAdditionalUserManagementServiceBean implements ThesisAdditionalUserManagementService {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Override
    public String generateRememberMeToken(UUID userId, Date dt) {
        // Arguments: 32 characters; start and end of 0 with a null character array, so the default
        // character range is used; letters and digits only; SecureRandom as the source.
        final String token = RandomStringUtils.random(32, 0, 0, true, true, null, new SecureRandom());

        try (Transaction tx = persistence.createTransaction()) {
            EntityManager em = persistence.getEntityManager();

            RememberMeToken rememberMeToken = metadata.create(RememberMeToken.class);
            rememberMeToken.setToken(token);
            // getReference gives a User proxy for the id without loading the user's row.
            rememberMeToken.setUser(em.getReference(User.class, userId));
            // The creation timestamp comes from the caller's dt rather than the current time.
            rememberMeToken.setCreateTs(dt);

            em.persist(rememberMeToken);

            // If persisting or committing throws, the exception propagates and no token is
            // returned.
            tx.commit();
        }

        return token;
    }
}
