package com.telsaria.thesis.core.app.mailactivity;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.app.EmailerAPI;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.app.TaskWorker;
import com.telsaria.thesis.core.config.MailActivityConfig;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.util.Locale;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mail activity: with it on (System settings) and on for the task process, a started task's executor gets the
 * assignment mail built from the notification templates (thesis.notificationTemplates): the appeal, the task's name
 * and a mailto link for each action the executor may answer with.
 */
class MailActivityMailTest {

    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @Test
    void theExecutorOfAStartedTaskGetsTheMailToAnswerIt() throws Exception {
        CoreTestContext.start();
        AppContext.setProperty("cuba.email.smtpPort", String.valueOf(smtp.getSmtp().getPort()));
        UserSession session = AppBeans.<AuthenticationService>get(AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        AppContext.setSecurityContext(new SecurityContext(session));
        Persistence persistence = AppBeans.get(Persistence.NAME);
        MailActivityConfig config = AppBeans.<Configuration>get(Configuration.NAME).getConfig(MailActivityConfig.class);
        Proc proc = AppBeans.<TaskWorker>get(TaskWorker.NAME).getDefaultProc();
        setMailActivity(persistence, config, proc, true);
        try {
            TsUser executor = new TsUser();
            executor.setLogin("mailed-" + UUID.randomUUID());
            executor.setLoginLowerCase(executor.getLogin());
            executor.setActive(true);
            executor.setName("Mailed Executor");
            executor.setEmail("mailed@localhost");
            executor.setGroup(session.getUser().getGroup());
            Task task = new Task();
            task.setProc(proc);
            task.setTaskName("Answer by mail");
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
                        role.setNotifyByEmail(true);
                        em.persist(role);
                    }
                }
            });
            AppBeans.<WfService>get(WfService.NAME).startProcess(task);

            AppBeans.<EmailerAPI>get(EmailerAPI.NAME).processQueuedEmails();
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            String text = GreenMailUtil.getWholeMessage(mail);
            assertTrue(text.contains("Mailed Executor") && text.contains("Answer by mail")
                    && text.contains("mailto:thesis@localhost"), text);
        } finally {
            setMailActivity(persistence, config, proc, false);
            AppContext.setSecurityContext(null);
        }
    }

    private static void setMailActivity(Persistence persistence, MailActivityConfig config, Proc proc, boolean on) {
        config.setEnabled(on);
        config.setEmailAddress("thesis@localhost");
        persistence.runInTransaction(em -> em.find(TsProc.class, proc.getId()).setAvailableMailActivity(on));
    }
}
