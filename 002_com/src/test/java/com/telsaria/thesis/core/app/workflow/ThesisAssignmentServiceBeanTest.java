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
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Collections;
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

    @Test
    void reassigningARoleMovesTheOpenAssignment() throws Exception {
        CoreTestContext.start();
        UserSession session = AppBeans.<AuthenticationService>get(AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        AppContext.setSecurityContext(new SecurityContext(session));
        Persistence persistence = AppBeans.get(Persistence.NAME);

        User oldUser = new User();
        oldUser.setLogin("r" + UUID.randomUUID().toString().substring(0, 8));
        oldUser.setLoginLowerCase(oldUser.getLogin());
        oldUser.setActive(true);
        oldUser.setGroup(session.getUser().getGroup());
        Card card = new Card();
        card.setDescription("Contract 8");
        CardRole oldRole = cardRole(card, oldUser);
        CardRole newRole = cardRole(card, session.getUser());
        Assignment assignment = new Assignment();
        assignment.setCard(card);
        assignment.setUser(oldUser);
        assignment.setName("Approval");
        assignment.setCardRole(oldRole);
        persistence.runInTransaction(em -> {
            em.persist(oldUser);
            em.persist(card);
            em.persist(oldRole);
            em.persist(newRole);
            em.persist(assignment);
        });

        ThesisAssignmentServiceBean service = AppContext.getApplicationContext().getAutowireCapableBeanFactory()
                .createBean(ThesisAssignmentServiceBean.class);
        service.reassign(card, "Approval", Collections.singletonList(newRole), Collections.singletonList(oldRole), "moved");

        List<Assignment> assignments = persistence.callInTransaction(em -> em.createQuery(
                "select a from wf$Assignment a where a.card.id = :card order by a.createTs", Assignment.class)
                .setParameter("card", card.getId()).getResultList());
        assertEquals(2, assignments.size());
        assertEquals(oldUser.getId(), assignments.get(0).getUser().getId());
        assertNotNull(assignments.get(0).getFinished());
        assertEquals("moved", assignments.get(0).getComment());
        assertEquals(session.getUser().getId(), assignments.get(1).getUser().getId());
        assertEquals("Approval", assignments.get(1).getName());
        assertNull(assignments.get(1).getFinished());
    }

    private static CardRole cardRole(Card card, User user) {
        CardRole cardRole = new CardRole();
        cardRole.setCard(card);
        cardRole.setUser(user);
        cardRole.setCode("Approver");
        cardRole.setSortOrder(1);
        return cardRole;
    }
}
