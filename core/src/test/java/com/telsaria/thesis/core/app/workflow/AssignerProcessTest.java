/*
 * Deploys a small jPDL process with a random key for each test, binds it to a new card with
 * Approver card roles and starts it through WfService. The tests then check assignments, card
 * states, calendar items, card notices and timers. startOnProcess starts the context, logs in as
 * admin and stores the session and persistence fields that the other helpers and the assertions
 * use, so each test must call it first; logout clears the security context after every test. The
 * tests cover the plain Assigner, its endorsement timer when the due date is already past, the
 * parallel and sequential variants, and skipping a role holder who is bound to another process's
 * role.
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
import com.telsaria.thesis.core.entity.CalendarEventItem;
import com.telsaria.workflow.core.app.TimerManager;
import com.telsaria.workflow.core.app.TimerManagerBean;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;
import com.telsaria.workflow.core.global.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A state of a process definition whose activity gives the card role's user an assignment, as the designer writes it. */
class AssignerProcessTest {

    /**
     * The admin session; it is set in startOnProcess and null before that.
     */
    private UserSession session;
    private Persistence persistence;

    @AfterEach
    void logout() {
        AppContext.setSecurityContext(null);
    }

    @Test
    void enteringTheStateAssignsTheRoleAndTheFinishedAssignmentMovesTheCard() throws Exception {
        // The plain Assigner with no extra properties or variables, so admin is the only approver.
        Card card = startOnProcess(ASSIGNER, "", Collections.emptyMap(), null);

        Assignment assignment = assignmentOf(card);
        assertEquals("Approval", assignment.getName());
        assertEquals(session.getUser(), assignment.getUser());
        // The card's state is the current state name wrapped in commas, here only Approval.
        assertEquals(",Approval,", persistence.callInTransaction(em -> em.find(Card.class, card.getId())).getState());
        // The admin role has a 2-day duration, and the assignment is expected to carry a due date.
        assertNotNull(assignment.getDueDate());
        // 002's calendar listener puts the assignment with its due date in the user's calendar
        assertEquals(1, calendarItems(assignment).size());

        // "approve" names the transition; finishing the only assignment moves the card on.
        AppBeans.<WfService>get(WfService.NAME).finishAssignment(assignment.getId(), "approve", null);

        assertEquals(",Approved,", persistence.callInTransaction(em -> em.find(Card.class, card.getId())).getState());
        assertNotNull(persistence.callInTransaction(em -> em.find(Assignment.class, assignment.getId())).getFinished());
        // The calendar item of the finished assignment is gone.
        assertEquals(0, calendarItems(assignment).size());
    }

    @Test
    void theEndorsementTimerOfTheStateNoticesTheOverdueAssignment() throws Exception {
        // A due date one hour in the past (now minus 3,600,000 ms), so the assignment is already
        // overdue when the timers run.
        Date dueDate = new Date(System.currentTimeMillis() - 3_600_000L);
        // The timersFactory property adds the endorsement timers to the activity; the dueDate
        // process variable replaces the 2-day role duration, as the next assertion checks.
        Card card = startOnProcess(ASSIGNER, "<property name=\"timersFactory\">"
                + "<object class=\"process.endorsement.timers.EndorsementTimersFactory\"/></property>",
                Collections.singletonMap("dueDate", dueDate), null);
        Assignment assignment = assignmentOf(card);
        assertEquals(dueDate.getTime(), assignment.getDueDate().getTime());

        ((TimerManagerBean) AppBeans.<TimerManager>get(TimerManager.NAME)).processTimers();

        // The overdue timer is expected to leave exactly one CardInfo notice for admin on this
        // card, with the card's description in its text.
        List<CardInfo> infos = persistence.callInTransaction(em -> em.createQuery(
                "select ci from wf$CardInfo ci where ci.card.id = :card and ci.user.id = :user", CardInfo.class)
                .setParameter("card", card.getId()).setParameter("user", session.getUser().getId()).getResultList());
        assertEquals(1, infos.size());
        assertTrue(infos.get(0).getDescription().contains(card.getDescription()), infos.get(0).getDescription());
        // No timer of the card is left once the timers have been processed.
        assertEquals(0L, (long) persistence.callInTransaction(em -> em.createQuery(
                "select count(t) from wf$Timer t where t.card.id = :card", Long.class)
                .setParameter("card", card.getId()).getSingleResult()));
    }

    @Test
    void theParallelStateWaitsForAllHoldersAndTakesTheRefusal() throws Exception {
        // A second holder, which startOnProcess persists with the card.
        User other = newUser();
        // ParallelAssigner with "approve" as its success transition gives both holders an
        // assignment at once.
        Card card = startOnProcess("com.telsaria.workflow.core.activity.ParallelAssigner",
                "<property name=\"successTransition\"><string value=\"approve\"/></property>", Collections.emptyMap(), other);
        // Ordered by login: "admin" sorts before the "p"-prefixed random login, so index 0 is
        // admin's assignment.
        List<Assignment> assignments = persistence.callInTransaction(em -> em.createQuery(
                "select a from wf$Assignment a where a.card.id = :card order by a.user.login", Assignment.class)
                .setParameter("card", card.getId()).getResultList());
        assertEquals(2, assignments.size());
        WfService wfService = AppBeans.get(WfService.NAME);

        wfService.finishAssignment(assignments.get(0).getId(), "approve", null);
        // One approval out of two leaves the card in Approval.
        assertEquals(",Approval,", persistence.callInTransaction(em -> em.find(Card.class, card.getId())).getState());

        wfService.finishAssignment(assignments.get(1).getId(), "reject", null);
        // The second holder's reject sends the card to Rework, although the first holder approved.
        assertEquals(",Rework,", persistence.callInTransaction(em -> em.find(Card.class, card.getId())).getState());
    }

    @Test
    void theSequentialStateAssignsTheHoldersInTurn() throws Exception {
        User other = newUser();
        // SequentialAssigner: the holders are assigned one after another in sort order (admin 1,
        // the other user 2).
        Card card = startOnProcess("com.telsaria.workflow.core.activity.SequentialAssigner",
                "<property name=\"successTransition\"><string value=\"approve\"/></property>", Collections.emptyMap(), other);
        // At first only admin has an assignment.
        Assignment first = assignmentOf(card);
        assertEquals(session.getUser(), first.getUser());
        WfService wfService = AppBeans.get(WfService.NAME);

        wfService.finishAssignment(first.getId(), "approve", null);

        // After admin approves, exactly one assignment is open, and it belongs to the other user.
        List<Assignment> open = persistence.callInTransaction(em -> em.createQuery(
                "select a from wf$Assignment a where a.card.id = :card and a.finished is null", Assignment.class)
                .setParameter("card", card.getId()).getResultList());
        assertEquals(1, open.size());
        assertEquals(other.getId(), open.get(0).getUser().getId());
        assertEquals(",Approval,", persistence.callInTransaction(em -> em.find(Card.class, card.getId())).getState());

        wfService.finishAssignment(open.get(0).getId(), "approve", null);
        // The last approval moves the card to Approved.
        assertEquals(",Approved,", persistence.callInTransaction(em -> em.find(Card.class, card.getId())).getState());
    }

    /** The other user holds the role of the same code in the card's first process: he gets nothing of this one. */
    @Test
    void theStateAssignsOnlyTheRoleHoldersOfTheRunningProcess() throws Exception {
        // Makes startOnProcess bind the other user's card role to a role of a different process.
        otherOfFirstProcess = true;
        Card card = startOnProcess(ASSIGNER, "", Collections.emptyMap(), newUser());
        // Only admin is assigned; assignmentOf fails if the other user got an assignment too.
        assertEquals(session.getUser(), assignmentOf(card).getUser());
    }

    /**
     * Read by startOnProcess and set only by the test above; JUnit creates a new instance for each
     * test, so the field is false in every other test.
     */
    private boolean otherOfFirstProcess;

    /**
     * An unsaved active user with a random "p"-prefixed login; startOnProcess gives it admin's
     * group and persists it.
     */
    private static User newUser() {
        User user = new User();
        user.setLogin("p" + UUID.randomUUID().toString().substring(0, 8));
        user.setLoginLowerCase(user.getLogin());
        user.setActive(true);
        return user;
    }

    private static final String ASSIGNER = "com.telsaria.workflow.core.activity.Assigner";

    /**
     * A card with admin (and the other user, where given) as its Approver for 2 days, its process (start, the
     * activity "Approval" of the class, "Approved" by approve and "Rework" by reject) started on it through WfService.
     */
    private Card startOnProcess(String activityClass, String assignerProperties, Map<String, Object> variables,
                                User other) throws Exception {
        // Context start and admin login happen here rather than in a @BeforeEach, so each test
        // depends on calling this first.
        CoreTestContext.start();
        session = AppBeans.<AuthenticationService>get(AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        AppContext.setSecurityContext(new SecurityContext(session));
        persistence = AppBeans.get(Persistence.NAME);

        // A random key such as "Assigner" plus 32 hex digits, so each deployment is a new process
        // definition.
        String key = "Assigner" + UUID.randomUUID().toString().replace("-", "");
        File jpdl = File.createTempFile(key, ".jpdl.xml");
        jpdl.deleteOnExit();
        // assignerProperties is inserted inside the custom element before its transitions, so it
        // must be well-formed property XML or empty.
        Files.write(jpdl.toPath(), ("<process name=\"" + key + "\" xmlns=\"http://jbpm.org/4.2/jpdl\">"
                + "<start name=\"start\"><transition to=\"Approval\"/></start>"
                + "<custom name=\"Approval\" class=\"" + activityClass + "\">"
                + "<property name=\"role\"><string value=\"Approver\"/></property>" + assignerProperties
                + "<transition name=\"approve\" to=\"Approved\"/><transition name=\"reject\" to=\"Rework\"/></custom>"
                + "<state name=\"Approved\"/><state name=\"Rework\"/></process>").getBytes(StandardCharsets.UTF_8));
        // Deploys the written file; the Proc below refers to it through the same key.
        AppBeans.<WfEngineAPI>get(WfEngineAPI.NAME).deployJpdlXml(jpdl.getAbsolutePath(), null);
        Proc proc = new Proc();
        proc.setName(key);
        proc.setJbpmProcessKey(key);
        Card card = new Card();
        card.setProc(proc);
        card.setDescription("Contract " + key);
        CardRole approver = new CardRole();
        approver.setCard(card);
        approver.setCode("Approver");
        approver.setUser(session.getUser());
        // Admin's role lasts 2 days, which the due-date assertion of the first test relies on when
        // no dueDate variable is given.
        approver.setDuration(2);
        approver.setTimeUnit(TimeUnit.DAY);
        approver.setSortOrder(1);
        // A second Approver row with sort order 2; it is always built but persisted only when a
        // user is given.
        CardRole otherApprover = new CardRole();
        otherApprover.setCard(card);
        otherApprover.setCode("Approver");
        otherApprover.setUser(other);
        otherApprover.setSortOrder(2);
        // A process role with the same code in a separate Proc; the other user's card role points
        // to it only in the test that sets otherOfFirstProcess.
        ProcRole firstProcRole = new ProcRole();
        firstProcRole.setProc(new Proc());
        firstProcRole.getProc().setName(key + " first");
        firstProcRole.setCode("Approver");
        if (otherOfFirstProcess)
            otherApprover.setProcRole(firstProcRole);
        // One transaction; the other Proc and its role are persisted before the card role that
        // refers to them.
        persistence.runInTransaction(em -> {
            if (otherOfFirstProcess) {
                em.persist(firstProcRole.getProc());
                em.persist(firstProcRole);
            }
            em.persist(proc);
            em.persist(card);
            em.persist(approver);
            if (other != null) {
                // The other user takes admin's group, since a user needs one.
                other.setGroup(session.getUser().getGroup());
                em.persist(other);
                em.persist(otherApprover);
            }
        });
        // The variables are set on the card before startProcess so that they are in place when the
        // process starts.
        card.setInitialProcessVariables(variables);
        AppBeans.<WfService>get(WfService.NAME).startProcess(card);
        return card;
    }

    /**
     * Loads all assignments of the card and asserts that there is exactly one.
     */
    private Assignment assignmentOf(Card card) {
        List<Assignment> assignments = persistence.callInTransaction(em -> em.createQuery(
                "select a from wf$Assignment a where a.card.id = :card", Assignment.class)
                .setParameter("card", card.getId()).getResultList());
        assertEquals(1, assignments.size());
        return assignments.get(0);
    }

    /**
     * Calendar items linked to the assignment through its id as a string and having the
     * assignment's user among the participants.
     */
    private List<CalendarEventItem> calendarItems(Assignment assignment) {
        return persistence.callInTransaction(em -> em.createQuery(
                "select i from ts$CalendarEventItem i join i.participants p where i.parentEntityId = :id and p.user.id = :user",
                CalendarEventItem.class)
                .setParameter("id", assignment.getId().toString())
                .setParameter("user", assignment.getUser().getId()).getResultList());
    }
}
