package com.telsaria.thesis.core.app;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.app.EmailerAPI;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.CardInfo;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A started task notifies its executor as the task process's notification matrix (process/taskman/notification.xlsx)
 * says: a tray notice (card info) and a mail, sent as HTML, to an SMTP server on this machine.
 */
class TaskNotificationTest {

    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @AfterEach
    void logout() {
        AppContext.setSecurityContext(null);
    }

    @Test
    void theExecutorOfAStartedTaskGetsATrayNoticeAndAMail() throws Exception {
        CoreTestContext.start();
        AppContext.setProperty("cuba.email.smtpPort", String.valueOf(smtp.getSmtp().getPort()));
        UserSession session = AppBeans.<AuthenticationService>get(AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        AppContext.setSecurityContext(new SecurityContext(session));
        Persistence persistence = AppBeans.get(Persistence.NAME);

        TsUser executor = new TsUser();
        executor.setLogin("executor-" + UUID.randomUUID());
        executor.setLoginLowerCase(executor.getLogin());
        executor.setActive(true);
        executor.setName("Executor");
        executor.setEmail("executor@localhost");
        executor.setGroup(session.getUser().getGroup());
        Proc proc = AppBeans.<TaskWorker>get(TaskWorker.NAME).getDefaultProc();
        Task task = new Task();
        task.setProc(proc);
        task.setTaskName("Report");
        persistence.runInTransaction(em -> {
            em.persist(executor);
            em.persist(task);
            for (ProcRole procRole : proc.getRoles()) {
                if (procRole.getCode().startsWith("10-") || procRole.getCode().startsWith("20-")) {
                    CardRole role = new CardRole();
                    role.setCard(task);
                    role.setProcRole(procRole);
                    role.setCode(procRole.getCode());
                    role.setUser(procRole.getCode().startsWith("10-") ? session.getUser() : executor);
                    em.persist(role);
                }
            }
        });
        AppBeans.<WfService>get(WfService.NAME).startProcess(task);

        List<CardInfo> notices = persistence.callInTransaction(em -> em.createQuery(
                "select ci from wf$CardInfo ci where ci.card.id = :card", CardInfo.class)
                .setParameter("card", task.getId()).getResultList());
        assertEquals(1, notices.size());
        assertEquals(executor.getId(), notices.get(0).getUser().getId());
        String subject = notices.get(0).getDescription();
        assertTrue(subject.contains(" - Report: Assigned"), subject);

        AppBeans.<EmailerAPI>get(EmailerAPI.NAME).processQueuedEmails();
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("executor@localhost", mail.getAllRecipients()[0].toString());
        assertEquals(subject, mail.getSubject());
        String text = GreenMailUtil.getWholeMessage(mail);
        assertTrue(text.contains("text/html") && text.contains("/open?screen=tm$Task.edit&item=tm$Task-" + task.getId()), text);
    }
}
