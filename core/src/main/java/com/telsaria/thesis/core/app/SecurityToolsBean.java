/*
 * Answers security questions about users and card roles: whether a user is active and holds a
 * named security role, and which card roles may be assigned. Each public method opens its own
 * transaction and reloads the user by id, so the answer reflects the database rather than the
 * state of the instance passed in. Assignability for one role and filtering of a collection share
 * protectedTransactionalAssignableCheck, and the filter reuses the single entity manager of its
 * transaction for every element.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.bali.util.Preconditions;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.Collection;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang.BooleanUtils;
import org.springframework.stereotype.Component;

@Component("thesis_SecurityTools")
public class SecurityToolsBean implements SecurityTools {

    @Inject
    protected Persistence persistence;

    @Override
    public boolean isUserInRoleAndActive(User user, final String roleName) {
        Preconditions.checkNotNullArgument(user, "User can not be null");
        Preconditions.checkNotNullArgument(roleName, "Role can not be null");
        // The user must exist, have an active flag that is exactly true, and have at least one
        // matching sec$UserRole row. setMaxResults(1) fetches no more than one row, since only
        // emptiness is tested.
        return persistence.getTransaction().execute((Transaction.Callable<Boolean>) em -> {
            User managedUser = em.find(User.class, user.getId());
            return managedUser != null && BooleanUtils.isTrue(managedUser.getActive())
                    &&
                    !em.createQuery("select ur from sec$UserRole ur " +
                                            "   where ur.user.id = ?1 " +
                                            "   and ur.role.name = ?2")
                            .setParameter(1, user.getId())
                            .setParameter(2, roleName)
                            .setMaxResults(1)
                            .getResultList()
                            .isEmpty();
        });
    }

    public boolean isAssignable(User user, CardRole cardRole) {
        Preconditions.checkNotNullArgument(user, "User can not be null");
        Preconditions.checkNotNullArgument(cardRole, "Role can not be null");
        // The check runs inside a transaction opened here, because
        // protectedTransactionalAssignableCheck needs an entity manager.
        return persistence.getTransaction().execute((Transaction.Callable<Boolean>) em -> protectedTransactionalAssignableCheck(user, cardRole, em));
    }

    @Override
    public Collection<CardRole> getAssignable(final Collection<CardRole> cardRoles) {
        Preconditions.checkNotNullArgument(cardRoles, "Card roles can not be null");
        return persistence.getTransaction().execute(
                (Transaction.Callable<Collection<CardRole>>) em -> CollectionUtils.select(cardRoles, new AssignableCardRolePredicate(em)));
    }

    /**
     * Expects to run inside an open transaction, using the entity manager it is given.
     */
    protected boolean protectedTransactionalAssignableCheck(User user, CardRole cardRole, EntityManager em) {
        User managedUser = em.find(User.class, user.getId());
        // A card role that is not yet persisted cannot be found by id, so the passed instance is
        // used as is; otherwise a fresh managed copy is loaded.
        if (!PersistenceHelper.isNew(cardRole)) {
            cardRole = em.find(CardRole.class, cardRole.getId());
        }
        ProcRole procRole = cardRole.getProcRole();
        // A process role with no security role attached puts no role restriction on the user, and
        // only the active flag counts.
        if (procRole.getRole() == null)
            return managedUser != null && BooleanUtils.isTrue(managedUser.getActive());
        else
            return managedUser != null
                       && BooleanUtils.isTrue(managedUser.getActive())
                       &&
                       !em.createQuery("select ur from sec$UserRole ur " +
                                               "   where ur.user.id = ?1 " +
                                               "   and ur.role.name = ?2")
                               .setParameter(1, user.getId())
                               .setParameter(2, procRole.getRole().getName())
                               .getResultList()
                               .isEmpty();
    }

    /**
     * Wraps the transaction's entity manager so that every element of the collection is checked in
     * that one transaction.
     */
    protected class AssignableCardRolePredicate implements Predicate {

        protected EntityManager em;

        public AssignableCardRolePredicate(EntityManager em) {
            this.em = em;
        }

        @Override
        public boolean evaluate(Object object) {
            CardRole cardRole = (CardRole) object;
            // A card role with no user assigned is always kept; for example, in a list of two
            // roles where one has no user and the other has an inactive user, only the first is
            // returned.
            return cardRole.getUser() == null
                        || protectedTransactionalAssignableCheck(cardRole.getUser(), cardRole, em);
        }
    }
}
