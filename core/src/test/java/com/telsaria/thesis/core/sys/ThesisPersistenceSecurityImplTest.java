/*
 * Checks that a read constraint attached to a user's group filters a query once the persistence
 * security bean applies it. In one transaction the test creates a group with a database-checked
 * READ constraint on cards, a user in that group and a card whose description is a random tag. It
 * then runs queries for that tag as the new user and as admin. cardsSeenBy wraps each query in an
 * authentication session that is begun before the transaction and ended afterwards. The random tag
 * limits the matches to the single card this run created.
 */
package com.telsaria.thesis.core.sys;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.PersistenceSecurity;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.cuba.security.entity.Constraint;
import com.telsaria.cuba.security.entity.Group;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.workflow.core.entity.Card;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class ThesisPersistenceSecurityImplTest {

    @Test
    void constraintOfTheUsersGroupHidesTheCardFromHimNotFromAdmin() {
        CoreTestContext.start();
        Persistence persistence = AppBeans.get(Persistence.NAME);
        String tag = UUID.randomUUID().toString();
        // The login is "u" plus the first eight characters of the random tag, giving each run its
        // own user.
        String login = "u" + tag.substring(0, 8);
        persistence.runInTransaction(em -> {
            Group restricted = new Group();
            restricted.setName("restricted " + tag);
            em.persist(restricted);
            Constraint constraint = new Constraint();
            constraint.setGroup(restricted);
            constraint.setEntityName("wf$Card");
            constraint.setOperationType(com.telsaria.cuba.security.entity.ConstraintOperationType.READ);
            constraint.setCheckType(com.telsaria.cuba.security.entity.ConstraintCheckType.DATABASE);
            // The condition keeps only cards whose creator is the current session's user, so the
            // restricted user must see none of the card created here while admin, outside that
            // group, sees it.
            constraint.setWhereClause("{E}.creator.id = :session$userId");
            em.persist(constraint);
            User user = new User();
            user.setLogin(login);
            // The lower-case login can be the same value, because UUID.toString yields lower-case
            // hex and the prefix "u" is lower case too.
            user.setLoginLowerCase(login);
            user.setActive(true);
            user.setGroup(restricted);
            em.persist(user);
            Card card = new Card();
            card.setDescription(tag);
            em.persist(card);
        });

        assertEquals(0, cardsSeenBy(login, tag).size());
        assertEquals(1, cardsSeenBy("admin", tag).size());
        // the constraint binds the whole condition of the query, "or" too
        assertEquals(0, cardsSeenBy(login, tag, "select c from wf$Card c where c.description = :description or c.id is null").size());
    }

    /**
     * Runs the default query, which matches on the description alone.
     */
    private static List<Card> cardsSeenBy(String login, String description) {
        return cardsSeenBy(login, description, "select c from wf$Card c where c.description = :description");
    }

    private static List<Card> cardsSeenBy(String login, String description, String queryString) {
        Authentication authentication = AppBeans.get(Authentication.NAME);
        PersistenceSecurity security = AppBeans.get(PersistenceSecurity.NAME);
        // Asserts that the security bean is ThesisPersistenceSecurityImpl, so the counts come from
        // that class.
        assertInstanceOf(ThesisPersistenceSecurityImpl.class, security);
        Persistence persistence = AppBeans.get(Persistence.NAME);
        // The session is begun before the transaction so the constraint sees the given login, and
        // the finally block ends it even when the query throws.
        authentication.begin(login);
        try {
            return persistence.callInTransaction(em -> {
                TypedQuery<Card> query = em.createQuery(queryString, Card.class);
                // Constraints are applied to the created query before its parameter is bound and
                // before it runs.
                security.applyConstraints(query);
                query.setParameter("description", description);
                return query.getResultList();
            });
        } finally {
            authentication.end();
        }
    }
}
