package com.telsaria.thesis.core.app;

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
import com.telsaria.thesis.core.config.MailActivityConfig;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.workflow.core.app.SmsManager;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.CardInfo;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;
import com.sun.net.httpserver.HttpServer;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A started task notifies its executor as the task process's notification matrix (process/taskman/notification.xlsx)
 * says: a tray notice (card info) and a mail, sent as HTML, to an SMTP server on this machine. With the mail activity
 * on (System settings) and on for the task process, the executor gets the assignment mail built from the notification
 * templates (thesis.notificationTemplates): the appeal, the task's name and a mailto link for each action the
 * executor may answer with. A queued SMS goes to the gateway at smstraffic.url (SmsTrafficProvider) at the next run of
 * the SMS queue, waits while the gateway does not answer, and is not tried again once the gateway refuses it.
 */
class TaskNotificationTest {

    /**
     * GreenMail picks a free port at run time, and the context is told that port before each test.
     */
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    /**
     * These fields are filled in login and read by the helpers, so the helpers only work after it
     * has run.
     */
    private UserSession session;
    private Persistence persistence;
    private Proc proc;

    @BeforeEach
    void login() throws Exception {
        CoreTestContext.start();
        // Set after the context starts, so the emailer sends to this GreenMail instance and not to
        // a configured host.
        AppContext.setProperty("cuba.email.smtpPort", String.valueOf(smtp.getSmtp().getPort()));
        session = AppBeans.<AuthenticationService>get(AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        AppContext.setSecurityContext(new SecurityContext(session));
        persistence = AppBeans.get(Persistence.NAME);
        // The default task process. startTask attaches it to each task, and setMailActivity
        // toggles mail activity on it.
        proc = AppBeans.<TaskWorker>get(TaskWorker.NAME).getDefaultProc();
    }

    @AfterEach
    void logout() {
        AppContext.setSecurityContext(null);
    }

    @Test
    void theExecutorOfAStartedTaskGetsATrayNoticeAndAMail() throws Exception {
        TsUser executor = executor("executor", "Executor");
        Task task = startTask(executor, "Report", null);

        // Only the started task's card info rows are read, so notices left by other tests do not
        // count.
        List<CardInfo> notices = persistence.callInTransaction(em -> em.createQuery(
                "select ci from wf$CardInfo ci where ci.card.id = :card", CardInfo.class)
                .setParameter("card", task.getId()).getResultList());
        assertEquals(1, notices.size());
        assertEquals(executor.getId(), notices.get(0).getUser().getId());
        String subject = notices.get(0).getDescription();
        // The tray notice description is later expected to equal the mail subject word for word.
        assertTrue(subject.contains(" - Report: Assigned"), subject);

        // Starting the task only queues the mail. This call sends it, and waitForIncomingEmail
        // then waits up to 10 seconds for one message.
        AppBeans.<EmailerAPI>get(EmailerAPI.NAME).processQueuedEmails();
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        // The recipient is the executor's email, built by executor() from the login prefix plus
        // "@localhost".
        assertEquals("executor@localhost", mail.getAllRecipients()[0].toString());
        assertEquals(subject, mail.getSubject());
        String text = GreenMailUtil.getWholeMessage(mail);
        // The whole raw message must be HTML and contain a link that opens the task's edit screen
        // by the task's id.
        assertTrue(text.contains("text/html") && text.contains("/open?screen=tm$Task.edit&item=tm$Task-" + task.getId()), text);
    }

    @Test
    void withTheMailActivityTheExecutorGetsTheMailToAnswerIt() throws Exception {
        MailActivityConfig config = AppBeans.<Configuration>get(Configuration.NAME).getConfig(MailActivityConfig.class);
        // Mail activity is switched on both in the config and on the stored process. The finally
        // block switches both off, so later tests see it off.
        setMailActivity(config, true);
        try {
            // Passing true sets notifyByEmail on both card roles, not just the executor's.
            startTask(executor("mailed", "Mailed Executor"), "Answer by mail", true);

            AppBeans.<EmailerAPI>get(EmailerAPI.NAME).processQueuedEmails();
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            String text = GreenMailUtil.getWholeMessage(smtp.getReceivedMessages()[0]);
            // The mailto address is the one setMailActivity configured, so its presence proves the
            // action links were built from that setting.
            assertTrue(text.contains("Mailed Executor") && text.contains("Answer by mail")
                    && text.contains("mailto:thesis@localhost"), text);
        } finally {
            setMailActivity(config, false);
        }
    }

    @Test
    void aQueuedSmsGoesThroughSmsTrafficAtTheNextRunWhileTheGatewayAnswers() throws Exception {
        // The handler runs on the HTTP server's threads while the test thread reads the list,
        // which is why a concurrent list is used.
        List<String> posts = new CopyOnWriteArrayList<>();
        HttpServer gateway = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        gateway.createContext("/", exchange -> {
            String post = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            posts.add(post);
            // The stub answers OK with an SMS id only when the posted form carries the password
            // configured below. Any other password gets a 401 error reply.
            byte[] reply = (post.contains("password=secret") ? "<reply><result>OK</result><sms_id>42</sms_id></reply>"
                    : "<reply><result>ERROR</result><code>401</code><description>Wrong password</description></reply>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        int down;
        // The socket binds a free port and is closed at once, so nothing listens there. The first
        // send then fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            down = socket.getLocalPort();
        }
        AppContext.setProperty("smstraffic.url", "http://localhost:" + down + "/");
        AppContext.setProperty("smstraffic.useAlternativeServer", "false");
        AppContext.setProperty("smstraffic.password", "secret");
        SmsManager smsManager = AppBeans.get(SmsManager.NAME);
        try {
            SmsManager.SendingSms sms = smsManager.addSmsToQueue("79001234567", "Задача Report: Assigned");
            smsManager.queueSmsToSend();
            // With nothing listening, the SMS gets no id and records an error starting "500
            // IOException", which keeps it queued.
            assertTrue(sms.getSmsId() == null && sms.getError().startsWith("500 IOException"), sms.getError());

            // The gateway is started and the URL switched to it, so the queued SMS can now get
            // through.
            gateway.start();
            AppContext.setProperty("smstraffic.url", "http://localhost:" + gateway.getAddress().getPort() + "/");
            // Two runs send only one post, as checked below. An SMS that got an id is not sent
            // again.
            smsManager.queueSmsToSend();
            smsManager.queueSmsToSend();
            assertEquals("42", sms.getSmsId());
            assertEquals(1, posts.size());
            // The body must name the phone, carry rus=1 and hold the message URL-encoded in
            // windows-1251, the charset this check expects.
            assertTrue(posts.get(0).contains("phones=79001234567") && posts.get(0).contains("rus=1")
                    && posts.get(0).contains("message=" + URLEncoder.encode("Задача Report: Assigned", "windows-1251")), posts.get(0));

            // A wrong password makes the stub reply with the 401 error for the next SMS.
            AppContext.setProperty("smstraffic.password", "wrong");
            SmsManager.SendingSms refused = smsManager.addSmsToQueue("79001234567", "Report");
            // After two runs there is one new post in total, so an SMS the gateway refused is not
            // tried again. Its error reads "401 Wrong password".
            smsManager.queueSmsToSend();
            smsManager.queueSmsToSend();
            assertEquals("401 Wrong password", refused.getError());
            assertEquals(2, posts.size());
        } finally {
            gateway.stop(0);
            // The three properties are cleared even on failure, so later tests do not use the stub
            // gateway.
            for (String property : new String[]{"smstraffic.url", "smstraffic.useAlternativeServer", "smstraffic.password"})
                AppContext.setProperty(property, null);
        }
    }

    private TsUser executor(String login, String name) {
        TsUser executor = new TsUser();
        // The UUID suffix keeps logins unique when several tests store executors. The email
        // address uses the bare prefix.
        executor.setLogin(login + "-" + UUID.randomUUID());
        executor.setLoginLowerCase(executor.getLogin());
        executor.setActive(true);
        executor.setName(name);
        executor.setEmail(login + "@localhost");
        // The executor shares the logged-in user's group.
        executor.setGroup(session.getUser().getGroup());
        return executor;
    }

    /** Stores the executor and a task of the task process (admin initiator) and starts it. */
    private Task startTask(TsUser executor, String name, Boolean notifyByEmail) {
        Task task = new Task();
        task.setProc(proc);
        task.setTaskName(name);
        persistence.runInTransaction(em -> {
            em.persist(executor);
            em.persist(task);
            // Only roles whose codes start with "10-" or "20-" get card roles. The "10-" role goes
            // to the session user and the "20-" role to the new executor.
            for (ProcRole procRole : proc.getRoles()) {
                if (procRole.getCode().startsWith("10-") || procRole.getCode().startsWith("20-")) {
                    CardRole role = new CardRole();
                    role.setCard(task);
                    role.setProcRole(procRole);
                    role.setCode(procRole.getCode());
                    role.setUser(procRole.getCode().startsWith("10-") ? session.getUser() : executor);
                    // A null argument leaves the role's notifyByEmail at its default instead of
                    // forcing a value.
                    if (notifyByEmail != null)
                        role.setNotifyByEmail(notifyByEmail);
                    em.persist(role);
                }
            }
        });
        // The process is started only after the transaction has committed task and roles, so the
        // engine can see the executor.
        AppBeans.<WfService>get(WfService.NAME).startProcess(task);
        return task;
    }

    private void setMailActivity(MailActivityConfig config, boolean on) {
        config.setEnabled(on);
        config.setEmailAddress("thesis@localhost");
        // The flag is set on the stored TsProc inside a transaction, so the change is saved for
        // the process the tasks use.
        persistence.runInTransaction(em -> em.find(TsProc.class, proc.getId()).setAvailableMailActivity(on));
    }
}
