/*
 * Checks role reassignment on a card in a started core context. A shared setUp, called at the
 * start of each test rather than by the framework, logs in as admin. It then stores a new user, a
 * card, two Approver card roles (one for that user, one for the admin), an open Approval
 * assignment and a tray notice for the user. The first two tests move the role from the old role
 * to the new one and read back the assignments and the old user's notices. The third stores a
 * TsCard with an assignment and reads the stamp it leaves.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.app.WfAssignmentService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;
import com.telsaria.workflow.core.entity.CardRole;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/** A role of a card's state given to another user: the new user gets the state's assignment, the old one is finished. */
class ThesisAssignmentServiceBeanTest {

    @AfterEach
    void logout() {
        AppContext.setSecurityContext(null);
    }

    /**
     * The admin session opened by setUp; its user is the one who receives the new role.
     */
    private UserSession session;
    private Persistence persistence;
    /**
     * Built with each test instance and stored by setUp, so their ids are ready for the queries
     * after the transaction ends.
     */
    private final User oldUser = new User();
    private final Card card = new Card();
    private CardRole oldRole;
    private CardRole newRole;

    /** A card whose Approval assignment and Approver role are the old user's; the admin has another Approver role. */
    private void setUp() throws Exception {
        CoreTestContext.start();
        session = AppBeans.<AuthenticationService>get(AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        AppContext.setSecurityContext(new SecurityContext(session));
        persistence = AppBeans.get(Persistence.NAME);

        // A random eight-character login keeps this user apart from users left by earlier runs;
        // the lower-case login is given the same value.
        oldUser.setLogin("r" + UUID.randomUUID().toString().substring(0, 8));
        oldUser.setLoginLowerCase(oldUser.getLogin());
        oldUser.setActive(true);
        // The new user is placed in the admin's group.
        oldUser.setGroup(session.getUser().getGroup());
        card.setDescription("Contract 8");
        // Both roles carry the same code, Approver, on the same card (see cardRole).
        oldRole = cardRole(card, oldUser);
        newRole = cardRole(card, session.getUser());
        Assignment assignment = new Assignment();
        assignment.setCard(card);
        assignment.setUser(oldUser);
        assignment.setName("Approval");
        assignment.setCardRole(oldRole);
        CardInfo notice = new CardInfo();
        notice.setCard(card);
        notice.setUser(oldUser);
        notice.setDescription("Contract 8 - Approval");
        // All six entities are persisted in one transaction, with the user and the card ahead of
        // the rows that refer to them.
        persistence.runInTransaction(em -> {
            em.persist(oldUser);
            em.persist(card);
            em.persist(oldRole);
            em.persist(newRole);
            em.persist(assignment);
            em.persist(notice);
        });
    }

    @Test
    void reassigningARoleMovesTheOpenAssignment() throws Exception {
        setUp();
        // createBean builds and autowires a fresh instance of the class itself, so this test
        // exercises ThesisAssignmentServiceBean directly; the next test uses the registered
        // WfAssignmentService bean instead.
        ThesisAssignmentServiceBean service = AppContext.getApplicationContext().getAutowireCapableBeanFactory()
                .createBean(ThesisAssignmentServiceBean.class);
        // For the state Approval, the call passes the list of new roles, the list of old roles and
        // the comment "moved".
        service.reassign(card, "Approval", Collections.singletonList(newRole), Collections.singletonList(oldRole), "moved");

        // Ordering by creation time puts the original assignment first and the one made by
        // reassign second.
        List<Assignment> assignments = persistence.callInTransaction(em -> em.createQuery(
                "select a from wf$Assignment a where a.card.id = :card order by a.createTs", Assignment.class)
                .setParameter("card", card.getId()).getResultList());
        assertEquals(2, assignments.size());
        assertEquals(oldUser.getId(), assignments.get(0).getUser().getId());
        // The old assignment is closed and carries the comment given to reassign.
        assertNotNull(assignments.get(0).getFinished());
        assertEquals("moved", assignments.get(0).getComment());
        assertEquals(session.getUser().getId(), assignments.get(1).getUser().getId());
        assertEquals("Approval", assignments.get(1).getName());
        // The new assignment is still open.
        assertNull(assignments.get(1).getFinished());
    }

    /** The user taken off keeps the notice of the participants' change, his earlier notice of the card gone. */
    @Test
    void theUserTakenOffKeepsTheParticipantsChangedNotice() throws Exception {
        setUp();
        AppBeans.<WfAssignmentService>get(WfAssignmentService.NAME).reassign(card, "Approval",
                Collections.singletonList(newRole), Collections.singletonList(oldRole), "moved");

        // The result must equal a one-element list, so any extra notice, including the one stored
        // by setUp, fails the test. The expected text includes the card description, Contract 8.
        List<String> notices = persistence.callInTransaction(em -> em.createQuery(
                "select ci.description from wf$CardInfo ci where ci.user.id = :user", String.class)
                .setParameter("user", oldUser.getId()).getResultList());
        assertEquals(Collections.singletonList("The participants of Contract 8 have changed"), notices);
    }

    /** A committed assignment stamps its card's last assignment update, which the reassign form compares. */
    @Test
    void aCommittedAssignmentStampsItsCardsLastAssignmentUpdate() throws Exception {
        setUp();
        // The stamp is read from ts$TsCardAdditionalInfo by this TsCard's id; setUp is used here
        // only for its login.
        TsCard tsCard = new TsCard();
        tsCard.setDescription("Contract 9");
        Assignment assignment = new Assignment();
        assignment.setCard(tsCard);
        assignment.setUser(session.getUser());
        assignment.setName("Approval");
        // The stamp must exist once this transaction commits, since nothing else is called before
        // the query.
        persistence.runInTransaction(em -> {
            em.persist(tsCard);
            em.persist(assignment);
        });

        assertNotNull(persistence.callInTransaction(em -> em.createQuery(
                "select i.lastAssignmentUpdateDate from ts$TsCardAdditionalInfo i where i.card.id = :card", Date.class)
                .setParameter("card", tsCard.getId()).getFirstResult()));
    }

    /**
     * Builds an unsaved Approver role with sort order 1 for the given card and user.
     */
    private static CardRole cardRole(Card card, User user) {
        CardRole cardRole = new CardRole();
        cardRole.setCard(card);
        cardRole.setUser(user);
        cardRole.setCode("Approver");
        cardRole.setSortOrder(1);
        return cardRole;
    }
}
