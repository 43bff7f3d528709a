/*
 * Checks what the default init leaves in the database and how the deployed processes behave on
 * documents. The helpers query, stateOf and openAssignment each read through persistence in a
 * transaction of their own. Process tests call started, which logs admin in, sets the security
 * context and the persistence field, and starts the named process on a new document with admin in
 * every role. Each step then finishes the single open assignment with an outcome and checks the
 * document's state, which is stored wrapped in commas. logout clears the security context after
 * each test.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.ResolutionWaitingComplete;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The first start on an empty database runs the program's own default init (DocflowDeployer.checkForFirstInit ->
 * initDefault) once: the document processes, the scheduled tasks and the default folders; each document process takes
 * a document through its states by its holders' outcomes, notifying its roles by its matrix.
 */
class DefaultInitTest {

    /**
     * Set by each test or by started before the helpers use it; null until then.
     */
    private Persistence persistence;

    /**
     * Clears the session a test set, so later tests in the JVM start without one.
     */
    @AfterEach
    void logout() {
        AppContext.setSecurityContext(null);
    }

    @Test
    void theFirstStartRunsTheDefaultInitOnce() {
        CoreTestContext.start();
        persistence = AppBeans.get(Persistence.NAME);

        // containsAll rather than equals, so processes beyond these do not fail the check.
        assertTrue(query("select p.code from wf$Proc p").containsAll(List.of("Endorsement", "ProtocolEndorsement",
                "AgendaEndorsement", "Resolution", "Registration", "Acquaintance", "DocumentPreparation")));
        assertTrue(query("select p.code from df$DocKind k join k.procs p where k.docType.name = 'df$SimpleDoc'")
                .containsAll(List.of("Endorsement", "Resolution", "Registration", "Acquaintance", "DocumentPreparation")));
        // Exactly one timer task with this cron shows the task was created once.
        assertEquals(List.of("0 * * * * *"), query("select t.cron from sys$ScheduledTask t"
                + " where t.beanName = 'workflow_TimerManager' and t.methodName = 'processTimers'"));
        assertTrue(query("select f.name from sec$SearchFolder f")
                .containsAll(List.of("SearchFolder_doc.docs", "SearchFolder_contract.contracts", "SearchFolder_task.searchtasks")));
        // The flag, read as text, is false once the init has run; the repeat call below relies on
        // it.
        assertEquals(List.of("false"), query("select c.value from sys$Config c where c.name = 'thesis.initDefaultInFirstStart'"));

        // a second start finds the flag and deploys nothing again
        AppBeans.get(DocflowDeployer.class).checkForFirstInit();
        // The engine's repository is queried directly, so a redeploy would show up as a second
        // definition under Endorsement.
        assertEquals(1, AppBeans.<WfEngineAPI>get(WfEngineAPI.NAME).getProcessEngine().getRepositoryService()
                .createProcessDefinitionQuery().processDefinitionKey("Endorsement").list().size());
    }

    /** Without the licence the init takes the EDM curator's role out of Endorsement: the process editor's load leaves it out. */
    @Test
    void theEndorsementLoadedWithItsRolesLeavesOutTheRemovedCuratorRole() throws Exception {
        CoreTestContext.start();
        AppContext.setSecurityContext(new SecurityContext(AppBeans.<AuthenticationService>get(AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession()));
        // proc-edit is the process editor's view, so the process comes with its roles collection.
        LoadContext<Proc> ctx = new LoadContext<>(Proc.class).setView("proc-edit");
        ctx.setQueryString("select p from wf$Proc p where p.code = 'Endorsement'");
        List<String> codes = AppBeans.<DataManager>get(DataManager.NAME).load(ctx).getRoles().stream()
                .map(ProcRole::getCode).collect(Collectors.toList());
        // The codes serve as the failure message, so a failing run shows the actual roles.
        assertTrue(codes.contains("Endorsement") && !codes.contains("EdmCurator"), codes.toString());
    }

    /** The init logs the cards whose editors hold the Log tab (thesis.loggedEntities): an organization's creation and change. */
    @Test
    void theFirstStartLogsTheCardsWhoseEditorsHoldTheLogTab() throws Exception {
        CoreTestContext.start();
        AppContext.setSecurityContext(new SecurityContext(AppBeans.<AuthenticationService>get(AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession()));
        persistence = AppBeans.get(Persistence.NAME);
        // Compared as sets, so order does not matter, but the auto-logged entity names must be
        // exactly these seven.
        assertEquals(Set.of("tm$Task", "df$SimpleDoc", "df$Contract", "df$MeetingDoc", "df$Organization", "df$Employee",
                "tm$ScheduleTask"), Set.copyOf(query("select e.name from sec$LoggedEntity e where e.auto = true")));

        DataManager dataManager = AppBeans.get(DataManager.NAME);
        Organization organization = new Organization();
        organization.setName("Rex Ltd");
        // The commit returns the stored instance, which is changed and committed again, so the log
        // should hold a creation and a change.
        organization = dataManager.commit(organization);
        organization.setInn("7701");
        dataManager.commit(organization);
        // the entity log saves its items in a thread of its own
        ThesisEntityLogWorker worker = AppBeans.get(ThesisEntityLogWorker.class);
        // Polls every 100 ms for up to ten seconds until both items appear; the assertion after it
        // loads again, so a timeout fails with the real count.
        for (long deadline = System.currentTimeMillis() + 10_000; worker.loadItems(organization).size() < 2
                && System.currentTimeMillis() < deadline; )
            Thread.sleep(100);
        assertEquals(2, worker.loadItems(organization).size());
    }

    /**
     * Each row is a process code, its first state, then space-separated outcome:state steps; for
     * Resolution, Ok moves the document to ResolutionProcessing and a second Ok to Completed.
     */
    @ParameterizedTest
    @CsvSource({
            "Endorsement, Endorsement, NotOk:Improvement ToEndorsement:Endorsement Ok:Approval Ok:Registration Ok:Approved",
            "Endorsement, Endorsement, Ok:Approval Refuse:NotApproved",
            "ProtocolEndorsement, Endorsement, Ok:Approval Ok:Approved",
            "AgendaEndorsement, Endorsement, NotOk:Improvement ToEndorsement:Endorsement Ok:Approval Refuse:NotApproved",
            "Resolution, Resolution, Ok:ResolutionProcessing Ok:Completed",
            "Registration, Registration, NotCompleted:NotCompleted Ok:Registration Ok:Registered",
            "Acquaintance, Acquaintance, Ok:Completed",
            "DocumentPreparation, DocumentPreparation, Ok:DocumentPreparationCompletion Ok:Completed"
    })
    void aDocumentProcessTakesTheDocumentThroughItsStates(String code, String first, String steps) throws Exception {
        Doc doc = started(code);
        // States are stored wrapped in commas, so the expected state is wrapped the same way.
        assertEquals("," + first + ",", stateOf(doc));
        for (String step : steps.split(" ")) {
            // Each step finishes the one open assignment with the outcome before the colon; the
            // step text is the assertion message.
            AppBeans.<WfService>get(WfService.NAME).finishAssignment(openAssignment(doc).getId(), step.split(":")[0], null);
            assertEquals("," + step.split(":")[1] + ",", stateOf(doc), step);
        }
    }

    /** The initiator, who has no assignment at Approved, gets its notice of the matrix (the init ticks his role). */
    @Test
    void theInitiatorGetsTheNoticeOfTheEndStateWithoutAnAssignment() throws Exception {
        Doc doc = started("Endorsement");
        // Three Ok outcomes take an Endorsement through Approval and Registration to Approved, as
        // the tail of the first CSV row shows.
        for (int i = 0; i < 3; i++)
            AppBeans.<WfService>get(WfService.NAME).finishAssignment(openAssignment(doc).getId(), "Ok", null);
        // The notice looked for is card info on this document ending with " - Approved".
        assertTrue(persistence.callInTransaction(em -> em.createQuery("select ci.description from wf$CardInfo ci"
                + " where ci.card.id = :card", String.class).setParameter("card", doc.getId()).getResultList())
                .stream().anyMatch(notice -> notice.endsWith(" - Approved")));
    }

    /** A card made from the resolution being processed ends its process: the resolution goes on to Completed. */
    @Test
    void theResolutionWaitingForItsTaskGoesOnWhenTheTaskEnds() throws Exception {
        Doc doc = started("Resolution");
        AppBeans.<WfService>get(WfService.NAME).finishAssignment(openAssignment(doc).getId(), "Ok", null);
        // The open assignment in ResolutionProcessing, after the first Ok.
        Assignment processing = openAssignment(doc);
        // An Acquaintance document serves as the task made from the resolution; one Ok finishes
        // its process.
        Doc task = started("Acquaintance");
        // Links the resolution's processing assignment to the task, so the task's end moves the
        // resolution on.
        ResolutionWaitingComplete waiting = AppBeans.<ResolutionWorker>get(ResolutionWorker.NAME)
                .createResolutionWaitingComplete(doc, processing, openAssignment(task), task);

        AppBeans.<WfService>get(WfService.NAME).finishAssignment(openAssignment(task).getId(), "Ok", null);
        assertEquals(",Completed,", stateOf(doc));
        // Reloaded in new transactions, so the checks see what was committed: the processing
        // assignment has a finish time and the waiting record is inactive.
        assertNotNull(persistence.callInTransaction(em -> em.find(Assignment.class, processing.getId())).getFinished());
        assertFalse(persistence.callInTransaction(em -> em.find(ResolutionWaitingComplete.class, waiting.getId())).getActive());
    }

    /** A document with admin in each role of the process of that code, the process started on it. */
    private Doc started(String code) throws Exception {
        // Each process test starts the context through here, since this class has no BeforeAll.
        CoreTestContext.start();
        UserSession session = AppBeans.<AuthenticationService>get(AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        AppContext.setSecurityContext(new SecurityContext(session));
        persistence = AppBeans.get(Persistence.NAME);
        // The edit view loads the process with its roles, which the loop below needs.
        Proc proc = persistence.callInTransaction(em -> em.createQuery("select p from wf$Proc p where p.code = :code", Proc.class)
                .setParameter("code", code).setViewName("edit").getSingleResult());

        Doc doc = new Doc();
        doc.setProc(proc);
        // The document and its card roles are persisted in one transaction before the process
        // starts.
        persistence.runInTransaction(em -> {
            em.persist(doc);
            for (ProcRole procRole : proc.getRoles()) {
                CardRole role = new CardRole();
                role.setCard(doc);
                role.setProcRole(procRole);
                role.setCode(procRole.getCode());
                // Admin holds every role, so each assignment of the process goes to the same
                // session's user.
                role.setUser(session.getUser());
                em.persist(role);
            }
        });
        AppBeans.<WfService>get(WfService.NAME).startProcess(doc);
        return doc;
    }

    /**
     * Runs a string-valued JPQL query in its own transaction and returns all rows.
     */
    private List<String> query(String jpql) {
        return persistence.callInTransaction(em -> em.createQuery(jpql, String.class).getResultList());
    }

    private String stateOf(Doc doc) {
        // A fresh find in a new transaction, so the state is the one committed by the last step.
        return persistence.callInTransaction(em -> em.find(Doc.class, doc.getId())).getState();
    }

    private Assignment openAssignment(Doc doc) {
        List<Assignment> open = persistence.callInTransaction(em -> em.createQuery(
                "select a from wf$Assignment a where a.card.id = :card and a.finished is null", Assignment.class)
                .setParameter("card", doc.getId()).getResultList());
        // Exactly one open assignment is expected at each point; none or more fails the test here.
        assertEquals(1, open.size());
        return open.get(0);
    }
}
