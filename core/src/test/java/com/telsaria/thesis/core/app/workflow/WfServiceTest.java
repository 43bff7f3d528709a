/*
 * Drives a card through the process service under the admin session. A JPDL with an Approval state
 * is deployed, and a stored card is started with an initial variable. An assignment for the admin
 * is then stored by hand, and finishing it with the approve outcome moves the card on. Each step
 * is checked against the card and the assignment as reloaded from the database.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.global.AssignmentInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A card's process started and moved on through the process service, as the clients' process actions call it. */
class WfServiceTest {

    @AfterEach
    void logout() {
        AppContext.setSecurityContext(null);
    }

    @Test
    void startedProcessMovesTheCardByTheFinishedAssignment() throws Exception {
        CoreTestContext.start();
        UserSession session = AppBeans.<AuthenticationService>get(AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        AppContext.setSecurityContext(new SecurityContext(session));
        Persistence persistence = AppBeans.get(Persistence.NAME);
        WfEngineAPI engine = AppBeans.get(WfEngineAPI.NAME);
        WfService wfService = AppBeans.get(WfService.NAME);

        // A random key keeps each run's process definition separate from the others.
        String key = "WfService" + UUID.randomUUID().toString().replace("-", "");
        File jpdl = File.createTempFile(key, ".jpdl.xml");
        jpdl.deleteOnExit();
        // Approval leaves through approve to the state Approved or through reject to end; Approved
        // has no transition, so the card stays there.
        Files.write(jpdl.toPath(), ("<process name=\"" + key + "\" xmlns=\"http://jbpm.org/4.2/jpdl\">"
                + "<start name=\"start\"><transition to=\"Approval\"/></start>"
                + "<state name=\"Approval\"><transition name=\"approve\" to=\"Approved\"/>"
                + "<transition name=\"reject\" to=\"end\"/></state>"
                + "<state name=\"Approved\"/><end name=\"end\"/></process>").getBytes(StandardCharsets.UTF_8));
        engine.deployJpdlXml(jpdl.getAbsolutePath(), null);
        Proc proc = new Proc();
        proc.setName(key);
        proc.setJbpmProcessKey(key);
        Card card = new Card();
        card.setProc(proc);
        card.setDescription("Contract 12");
        persistence.runInTransaction(em -> {
            em.persist(proc);
            em.persist(card);
        });
        // The variable is set after the card is stored, and is read back from the process once it
        // has started.
        card.setInitialProcessVariables(Collections.singletonMap("comment", "urgent"));

        wfService.startProcess(card);

        // Reloading the card reads what the service committed rather than the local object.
        Card started = persistence.callInTransaction(em -> em.find(Card.class, card.getId()));
        assertEquals(",Approval,", started.getState());
        assertTrue(wfService.processStarted(started));
        assertEquals("urgent", wfService.getProcessVariables(started).get("comment"));

        // the assignment an assigner of the state gives to admin
        Assignment assignment = new Assignment();
        assignment.setCard(started);
        assignment.setProc(proc);
        assignment.setUser(session.getUser());
        assignment.setName("Approval");
        // Besides the card, the process and the admin user, the assignment is given the started
        // card's process id.
        assignment.setJbpmProcessId(started.getJbpmProcessId());
        persistence.runInTransaction(em -> em.persist(assignment));

        Set<AssignmentInfo> infos = wfService.getAssignmentInfos(started);
        assertEquals(1, infos.size());
        AssignmentInfo info = infos.iterator().next();
        assertEquals(assignment.getId(), info.getAssignmentId());
        // Each action is the state name and a transition name joined by a dot, listed in the order
        // the JPDL declares the transitions.
        assertEquals(java.util.Arrays.asList("Approval.approve", "Approval.reject"), info.getActions());

        // The outcome approve is the transition taken, and "fine" is stored as the assignment's
        // comment.
        wfService.finishAssignment(info.getAssignmentId(), "approve", "fine");

        Card moved = persistence.callInTransaction(em -> em.find(Card.class, card.getId()));
        assertEquals(",Approved,", moved.getState());
        Assignment finished = persistence.callInTransaction(em -> em.find(Assignment.class, assignment.getId()));
        assertEquals("approve", finished.getOutcome());
        assertEquals("fine", finished.getComment());
        // Once the card has left Approval, no assignment info remains for it.
        assertTrue(wfService.getAssignmentInfos(moved).isEmpty());
        // A new card that has no process id reports that no process has started.
        assertFalse(wfService.processStarted(new Card()));
    }
}
