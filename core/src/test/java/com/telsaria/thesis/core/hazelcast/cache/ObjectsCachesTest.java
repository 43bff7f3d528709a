package com.telsaria.thesis.core.hazelcast.cache;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.appfolders.AppFolderCardsSelector;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.hazelcast.selectors.UserCacheSelectorWorkerBean;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The core's Hazelcast objects caches, loaded by their MyBatis statements: at start and on a commit. */
class ObjectsCachesTest {

    /** The caches are reloaded 2 s after the start (DocflowDeployer): the user cache then holds admin. */
    @Test
    void theUserCacheBuiltAtStartHoldsAdmin() throws InterruptedException {
        CoreTestContext.start();
        Persistence persistence = AppBeans.get(Persistence.NAME);
        UUID adminId = persistence.callInTransaction(em -> em.createQuery(
                "select u from sec$User u where u.login = :login", User.class).setParameter("login", "admin")
                .getSingleResult().getId());
        UserCacheSelectorWorkerBean selector = AppBeans.get(UserCacheSelectorWorkerBean.NAME);

        // A reload (2 s after the start, or after another test's reassignment) empties the map before it refills it:
        // wait until one reading of both finds admin.
        User cached = null;
        boolean active = false;
        for (int i = 0; i < 60 && (cached == null || !active); i++) {
            if (i > 0)
                Thread.sleep(500);
            cached = selector.selectUserById(adminId);
            active = selector.selectActiveUsersIds(null, null).contains(adminId);
        }
        assertEquals("admin", cached == null ? null : cached.getLogin());
        assertTrue(active);
    }

    /**
     * A card moved to a process state with an unfinished assignment, as a process start does, is in the card cache
     * for its actor once committed.
     */
    @Test
    void aCommittedCardIsInTheCardCacheForItsActor() {
        CoreTestContext.start();
        Persistence persistence = AppBeans.get(Persistence.NAME);
        User actor = persistence.callInTransaction(em -> em.createQuery(
                "select u from sec$User u where u.login = :login", User.class).setParameter("login", "admin")
                .getSingleResult());
        UUID cardId = persistence.callInTransaction(em -> {
            TsCard card = new TsCard();
            card.setDescription("Cached card");
            em.persist(card);
            return card.getId();
        });
        try {
            persistence.runInTransaction(em -> {
                TsCard card = em.find(TsCard.class, cardId);
                card.setState(",Approval,");
                Assignment assignment = new Assignment();
                assignment.setCard(card);
                assignment.setUser(actor);
                assignment.setName("Approval");
                em.persist(assignment);
            });

            assertTrue(AppFolderCardsSelector.get().selectCardsByProcessAndState("wf$Card", actor.getId(), null)
                    .stream().map(Card::getId).anyMatch(cardId::equals));
        } finally {
            persistence.runInTransaction(em -> {
                em.createNativeQuery("delete from WF_ASSIGNMENT where CARD_ID = ?").setParameter(1, cardId).executeUpdate();
                em.createNativeQuery("delete from TS_CARD_ADDITIONAL_INFO where CARD_ID = ?").setParameter(1, cardId).executeUpdate();
                em.createNativeQuery("delete from WF_CARD where ID = ?").setParameter(1, cardId).executeUpdate();
            });
        }
    }
}
