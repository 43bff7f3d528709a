/*
 * Checks that a notice made by starting a TaskManagement process reaches the assistant through
 * GetInfo and is gone after RemoveCardInfo. Setup runs at the core under an admin security
 * context. It loads the process and its 20-Executor role, then commits a new user, a task and the
 * card role binding them, all in one CommitContext. It then starts the process and loads the
 * CardInfo kept for the task. The executor then logs in over SOAP with the same MD5 hash that was
 * stored as the password.
 */
package com.telsaria.thesis.portal.server;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.CardInfo;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Locale;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The assistant's new notifications (GetInfo) are those the core keeps for the user: the notice a started task gives
 * its executor (the task process's notification matrix) is listed for that user; one removed is no longer listed.
 */
class AssistantNotificationsTest {

    @BeforeAll
    static void start() throws Exception {
        PortalTestServer.start();
    }

    @Test
    void theNoticeOfAStartedTaskIsListedForItsExecutor() throws Exception {
        // The random name makes this run's notice distinguishable from those of earlier runs.
        String name = "Report " + UUID.randomUUID();
        AuthenticationService authenticationService = PortalTestServer.coreService(AuthenticationService.class, AuthenticationService.NAME);
        UserSession session = authenticationService.login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        AppContext.setSecurityContext(new SecurityContext(session));
        CardInfo cardInfo;
        // substring(7, 15) skips "Report " (seven characters) and takes the first eight characters
        // of the UUID. Each run therefore gets a new executor login.
        String login = "executor" + name.substring(7, 15);
        try {
            DataService dataService = PortalTestServer.coreService(DataService.class, DataService.NAME);
            LoadContext<Proc> procs = new LoadContext<>(Proc.class);
            // The process is picked by its code, and its id then scopes the role query below.
            procs.setQueryString("select p from wf$Proc p where p.code = 'TaskManagement'");
            Proc proc = dataService.load(procs);
            LoadContext<ProcRole> roles = new LoadContext<>(ProcRole.class);
            // The executor role is looked up within that process by its code, 20-Executor.
            roles.setQueryString("select r from wf$ProcRole r where r.proc.id = :proc and r.code = '20-Executor'").setParameter("proc", proc.getId());
            ProcRole executorRole = dataService.load(roles);
            TsUser executor = new TsUser();
            executor.setLogin(login);
            executor.setLoginLowerCase(login);
            // The password is stored as the bare MD5 hex of "secret", the same value the SOAP
            // login sends below.
            executor.setPassword(DigestUtils.md5Hex("secret"));
            executor.setActive(true);
            executor.setGroup(session.getUser().getGroup());
            Task task = new Task();
            task.setProc(proc);
            task.setTaskName(name);
            CardRole cardRole = new CardRole();
            cardRole.setCard(task);
            cardRole.setProcRole(executorRole);
            // The card role both links to the process role and copies its code.
            cardRole.setCode(executorRole.getCode());
            cardRole.setUser(executor);
            // The executor, task and card role go in one commit, so the role's references to the
            // new user and the new task are saved together.
            dataService.commit(new CommitContext(executor, task, cardRole));
            // The notice is looked up by the task's id only after the process has been started.
            PortalTestServer.coreService(WfService.class, WfService.NAME).startProcess(task);
            LoadContext<CardInfo> notices = new LoadContext<>(CardInfo.class);
            notices.setQueryString("select ci from wf$CardInfo ci where ci.card.id = :card").setParameter("card", task.getId());
            cardInfo = dataService.load(notices);
        } finally {
            AppContext.setSecurityContext(null);
        }
        String description = cardInfo.getDescription();
        // The description must end with " - " plus the task name plus ": Assigned". Whatever
        // precedes the dash is not checked.
        assertTrue(description.endsWith(" - " + name + ": Assigned"), description);

        String sessionId = PortalTestServer.responseText("Login",
                PortalTestServer.soap("Login", AssistantLoginTest.login(login, DigestUtils.md5Hex("secret"))));
        assertNotNull(sessionId);
        // Asks for notices from number 0 onwards, up to 100 of them. The new user has no other
        // notices, so the new one falls within that range.
        String body = PortalTestServer.soap("GetInfo", "<sessionId>" + sessionId + "</sessionId>"
                + "<firstCardInfoNumber>0</firstCardInfoNumber><maxCardCount>100</maxCardCount>");
        assertTrue(body.contains("<description>" + description), body);
        // The answer must also carry the executor's login, showing the list was made for that
        // user.
        assertTrue(body.contains("<login>" + login + "</login>"), body);

        // "remove" from the assistant: the core marks it deleted and leaves it out of the next GetInfo
        String removed = PortalTestServer.soap("RemoveCardInfo", "<sessionId>" + sessionId + "</sessionId>"
                + "<cardInfoId>" + cardInfo.getId() + "</cardInfoId>");
        // (?s) lets .* cross line breaks, and [^>]* allows attributes after the isSuccess tag name
        // before the value true.
        assertTrue(removed.matches("(?s).*isSuccess[^>]*>true<.*"), removed);
        body = PortalTestServer.soap("GetInfo", "<sessionId>" + sessionId + "</sessionId>"
                + "<firstCardInfoNumber>0</firstCardInfoNumber><maxCardCount>100</maxCardCount>");
        // Same GetInfo request as before; the removed notice's description must now be absent.
        assertFalse(body.contains("<description>" + description), body);
    }
}
