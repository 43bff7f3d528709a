/*
 * Drives the core's mail-sending beans against an in-process GreenMail SMTP server and checks the
 * subject and body of each mail. Some tests also check the card notice that is stored alongside
 * the mail. Before every test, login starts the core test context, points the emailer at the
 * server's dynamic port and binds an admin session to the thread. Tests build their users, cards
 * and bindings in transactions through the shared Persistence and call one sender. They then read
 * the result through mailTo, which flushes the emailer queue and polls the server.
 */
package com.telsaria.thesis.core.app;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.app.EmailerAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.entity.UserSubstitution;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.app.usersubstitution.UserSubstitutionNotificationManager;
import com.telsaria.thesis.core.config.ServiceDeskControllerConfig;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.OfficeFileTransferLog;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.entity.TsCardComment;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.entity.TsUserSubstitution;
import com.telsaria.thesis.core.notification.CardCollector;
import com.telsaria.workflow.core.app.WfAssignmentServiceBean;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.CardInfo;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.ProcRole;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mail scripts under scripts/ give the subject and body their callers send, run through the callers' own code
 * with the bindings they set: a substitution, a card's changed participants, a comment addressed to a user, the
 * overdue cards, contracts whose liability ends, an office file handed out and the service desk's error mail; the
 * service desk's task of a mail, its name and description file worded by the pack.
 */
class MailScriptsTest {

    /**
     * Static, so one GreenMail server on a port picked at start serves every test of the class.
     */
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    /**
     * Admin session from login; its user is the comment sender below and the source of the group
     * given to new users.
     */
    private UserSession session;
    private Persistence persistence;

    @BeforeEach
    void login() throws Exception {
        // Started before anything else, since every bean lookup that follows goes through
        // AppBeans.
        CoreTestContext.start();
        // Sends the emailer to the port GreenMail chose, so queued mail reaches the smtp field
        // rather than a real server.
        AppContext.setProperty("cuba.email.smtpPort", String.valueOf(smtp.getSmtp().getPort()));
        session = AppBeans.<AuthenticationService>get(AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        // Binds the admin session to this thread; the beans each test calls run under it.
        AppContext.setSecurityContext(new SecurityContext(session));
        persistence = AppBeans.get(Persistence.NAME);
    }

    @AfterEach
    void logout() {
        // Cleared so no session stays bound to the thread once the test ends.
        AppContext.setSecurityContext(null);
    }

    @Test
    void aSubstitutionMailsBothUsersNamingTheOther() throws Exception {
        TsUser sam = user("Sam Sub"), bob = user("Bob Boss");
        // Not persisted; the manager is handed the substitution object directly.
        UserSubstitution substitution = new UserSubstitution();
        substitution.setUser(sam);
        substitution.setSubstitutedUser(bob);
        AppBeans.<UserSubstitutionNotificationManager>get(UserSubstitutionNotificationManager.NAME)
                .sendUserSubstitutionCreatedNotification(substitution);

        // Two mails are expected, each naming the other user in its subject: one to the substitute
        // and one to the substituted user.
        MimeMessage toSam = mailTo(sam), toBob = mailTo(bob);
        assertEquals("You substitute Bob Boss", toSam.getSubject());
        // The body is passed as the failure message, so a mismatch shows what was actually sent.
        assertTrue(GreenMailUtil.getBody(toSam).contains("Hello, Sam Sub"), GreenMailUtil.getBody(toSam));
        assertEquals("Sam Sub substitutes you", toBob.getSubject());
    }

    @Test
    void aPlainTextMailToAUserIsAlsoMailedToTheSubstitute() throws Exception {
        TsUser sam = user("Sam Sub"), bob = user("Bob Boss");
        // Persisted with e-mail notification switched on; the mail sent to the substituted user is
        // then expected to reach the substitute too.
        TsUserSubstitution substitution = new TsUserSubstitution();
        substitution.setUser(sam);
        substitution.setSubstitutedUser(bob);
        substitution.setNotifyByEmail(true);
        persistence.runInTransaction(em -> em.persist(substitution));
        AppBeans.<ThesisMailWorker>get(ThesisMailWorker.NAME).sendEmail(bob, "Note", "Hi");

        // Flushes the queue and waits for the substitute's mail before the subject-based poll
        // below.
        mailTo(sam);
        // Polls at 100 ms for at most 100 rounds, about 10 s, until some received message has a
        // header line starting with the subject Note and a space.
        for (int i = 0; i < 100 && Arrays.stream(smtp.getReceivedMessages())
                .noneMatch(m -> GreenMailUtil.getHeaders(m).contains("Subject: Note ")); i++)
            Thread.sleep(100);
        assertTrue(Arrays.stream(smtp.getReceivedMessages())
                .anyMatch(m -> GreenMailUtil.getHeaders(m).contains("Subject: Note ")));
    }

    @Test
    void aParticipantTakenOffACardsStepIsMailedTheCard() throws Exception {
        TsUser eve = user("Eve Exec"), max = user("Max Exec");
        Task task = task("Quarterly report");
        // Takes the first role of the task's process whose code starts with 20-; orElseThrow fails
        // the test if there is none.
        ProcRole executorRole = task.getProc().getRoles().stream().filter(r -> r.getCode().startsWith("20-"))
                .findFirst().orElseThrow();
        CardRole role = new CardRole();
        role.setCard(task);
        role.setProcRole(executorRole);
        role.setCode(executorRole.getCode());
        role.setUser(eve);
        // The assignment ties the first user to the card role under the name Assigned, the same
        // name reassign is given below.
        Assignment assignment = new Assignment();
        assignment.setCard(task);
        assignment.setProc(task.getProc());
        assignment.setName("Assigned");
        assignment.setUser(eve);
        assignment.setCardRole(role);
        persistence.runInTransaction(em -> {
            em.persist(role);
            em.persist(assignment);
        });
        // Loaded twice in separate transactions, so before keeps the first user while after is
        // changed to the second and merged.
        CardRole before = persistence.callInTransaction(em -> em.find(CardRole.class, role.getId()));
        CardRole after = persistence.callInTransaction(em -> em.find(CardRole.class, role.getId()));
        after.setUser(max);
        // the participants' form saves the changed role before it reassigns
        persistence.runInTransaction(em -> em.merge(after));
        // reassign is given the new participant list and the old one; the user who appears only in
        // the old list is the one expected to get the mail.
        AppBeans.<WfAssignmentServiceBean>get("workflow_WfAssignmentService").reassign(task, "Assigned",
                Collections.singletonList(after), Collections.singletonList(before), "Eve is away");

        MimeMessage mail = mailTo(eve);
        // The subject embeds the task's description as the card stores it.
        assertEquals("The participants of " + task.getDescription() + " have changed", mail.getSubject());
    }

    @Test
    void aCommentAddressedToAUserMailsHimTheCommentAndNotesIt() throws Exception {
        TsUser max = user("Max Exec");
        Task task = task("Budget");
        TsCardComment comment = new TsCardComment();
        comment.setCard(task);
        comment.setComment("Please check the totals");
        // The admin is both sender and substituted sender.
        comment.setSender(session.getUser());
        comment.setSubstitutedSender(session.getUser());
        comment.setCreateTs(new Date());
        // Looked up by the interface name but held as the bean class, whose sendCardNotifications
        // the test calls.
        CardCommentWorkerBean worker = AppBeans.get(CardCommentWorker.NAME);
        // Runs inside a transaction because a card notice for the addressee is expected to be
        // stored as well; notice reads it back below.
        persistence.runInTransaction(em -> worker.sendCardNotifications(comment, Collections.singletonList(max)));

        MimeMessage mail = mailTo(max);
        assertEquals("New comment: " + task.getDescription(), mail.getSubject());
        assertTrue(GreenMailUtil.getBody(mail).contains("Please check the totals"), GreenMailUtil.getBody(mail));
        // The stored notice is the task description followed by the comment text in brackets.
        assertEquals(task.getDescription() + " (Please check the totals)", notice(task, max).getDescription());
    }

    @Test
    void theOverdueCardsMailListsTheUsersCards() throws Exception {
        TsUser eve = user("Eve Late");
        Task task = task("Late report");
        // The collector is built by hand with one overdue card for the user, instead of being
        // found by the scheduler.
        CardCollector collector = new CardCollector();
        collector.setUser(eve);
        collector.addOverdueCard(task);
        OverdueCardsSchedulerBean scheduler = AppBeans.get(OverdueCardsScheduler.NAME);
        // The id-to-date map is copied into a HashMap, so the scheduler receives a mutable map
        // rather than the fixed singletonMap.
        scheduler.sendNotification(Collections.singletonMap(eve, Collections.singletonList(collector)),
                new HashMap<>(Collections.singletonMap(task.getId(), new Date())));

        MimeMessage mail = mailTo(eve);
        assertEquals("Overdue cards", mail.getSubject());
        assertTrue(GreenMailUtil.getBody(mail).contains(task.getDescription()), GreenMailUtil.getBody(mail));
    }

    @Test
    void aContractWhoseLiabilityEndsIsMailedAndNotedToItsCreator() throws Exception {
        TsUser carl = user("Carl Creator");
        Contract contract = new Contract();
        // The liability end is set to now.
        contract.setLiabilityEnd(new Date());
        persistence.runInTransaction(em -> {
            // The contract needs the DocKind with code df$Contract; getSingleResult fails the test
            // if none or several exist.
            contract.setDocKind(em.createQuery("select k from df$DocKind k where k.code = 'df$Contract'", DocKind.class)
                    .getSingleResult());
            em.persist(contract);
        });
        DocScheduler scheduler = AppBeans.get(DocSchedulerMBean.NAME);
        // The contract is reloaded inside this transaction. notifyUser throws the checked
        // EmailException, which the lambda cannot pass on, so it is rethrown wrapped in
        // IllegalStateException.
        persistence.runInTransaction(em -> {
            try {
                scheduler.notifyUser(carl, Collections.emptyList(),
                        Collections.singletonList(em.find(Contract.class, contract.getId())));
            } catch (com.telsaria.cuba.core.global.EmailException e) {
                throw new IllegalStateException(e);
            }
        });

        MimeMessage mail = mailTo(carl);
        assertEquals("Contract liability ends soon", mail.getSubject());
        assertTrue(GreenMailUtil.getBody(mail).contains(contract.getDescription()), GreenMailUtil.getBody(mail));
        // Only the start of the notice is fixed: the phrase and the contract description.
        assertTrue(notice(contract, carl).getDescription().startsWith("The liability of " + contract.getDescription()));
    }

    @Test
    void aContractAlreadyNotedToItsCreatorIsNotSelectedAgain() {
        TsUser carl = user("Carl Creator");
        Contract contract = new Contract();
        // Liability ends in 86 400 000 ms, one day from now, and the query below looks two days
        // ahead. Only the notified-creator flag set next can keep the contract out of the result.
        contract.setLiabilityEnd(new Date(System.currentTimeMillis() + 86400000L));
        persistence.runInTransaction(em -> {
            contract.setDocKind(em.createQuery("select k from df$DocKind k where k.code = 'df$Contract'", DocKind.class)
                    .getSingleResult());
            em.persist(contract);
        });
        // The contract is changed while managed, so the changes are written when the transaction
        // commits, with no explicit merge.
        persistence.runInTransaction(em -> {
            Contract noted = em.find(Contract.class, contract.getId());
            noted.setCreator(carl);
            noted.setSubstitutedCreator(null);
            noted.setNotifiedCreator(true);
        });
        DocScheduler scheduler = AppBeans.get(DocSchedulerMBean.NAME);

        // The creator is already flagged as notified, so the selection must come back empty.
        assertTrue(persistence.callInTransaction(em -> scheduler.getContractsCreatorByDate(
                new Date(System.currentTimeMillis() + 2 * 86400000L), carl)).isEmpty());
    }

    @Test
    void anOfficeFileHandedOutIsMailedWithItsDueDate() throws Exception {
        // Neither the office file nor its log is persisted; the scheduler is given the log and the
        // recipient address directly.
        OfficeFile file = new OfficeFile();
        file.setDisplayedName("01 (Vol.1-Contracts 2026)");
        OfficeFileTransferLog transferLog = new OfficeFileTransferLog();
        transferLog.setOfficeFile(file);
        transferLog.setTransferDate(new Date());
        transferLog.setDueDate(new Date());
        AppBeans.<OfficeFileTransferLogScheduler>get(OfficeFileTransferLogScheduler.NAME)
                .executeNotification(transferLog, "archivist@localhost");

        MimeMessage mail = mailTo("archivist@localhost");
        // The subject carries the displayed name verbatim, brackets included.
        assertEquals("Office file 01 (Vol.1-Contracts 2026) is due back", mail.getSubject());
    }

    @Test
    void aServiceDeskMailThatGivesNoTaskIsReportedToTheErrorAddress() throws Exception {
        ServiceDeskControllerConfig config = AppBeans.<Configuration>get(Configuration.NAME)
                .getConfig(ServiceDeskControllerConfig.class);
        // The config is shared, so the error address is reset to null in finally, even if the call
        // throws.
        config.setErrorNotificationEmail("support@localhost");
        // Built from javax.mail, not the jakarta type GreenMail returns, because notifyByEmail
        // takes the javax type; no mail session is attached.
        javax.mail.internet.MimeMessage received = new javax.mail.internet.MimeMessage((javax.mail.Session) null);
        received.setSubject("Printer broken");
        received.setFrom(new javax.mail.internet.InternetAddress("client@localhost"));
        try {
            AppBeans.<ServiceDeskController>get(ServiceDeskController.NAME)
                    .notifyByEmail(received, new IllegalStateException("no pattern"), null, false);
        } finally {
            config.setErrorNotificationEmail(null);
        }

        // Waits up to 10 000 ms for one message directly on the server instead of calling mailTo,
        // which would first flush the queue.
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        // The subject quotes the subject of the received mail that produced no task.
        assertEquals("Service desk: no task made of \"Printer broken\"", mail.getSubject());
        // The sender's address must appear in the body.
        assertTrue(GreenMailUtil.getBody(mail).contains("client@localhost"), GreenMailUtil.getBody(mail));
    }

    @Test
    void aServiceDeskMailsSubjectIsShownAsTextInTheErrorMail() throws Exception {
        ServiceDeskControllerConfig config = AppBeans.<Configuration>get(Configuration.NAME)
                .getConfig(ServiceDeskControllerConfig.class);
        config.setErrorNotificationEmail("support@localhost");
        javax.mail.internet.MimeMessage received = new javax.mail.internet.MimeMessage((javax.mail.Session) null);
        // The subject contains HTML tags; the error body must show them escaped inside the quotes,
        // so they read as text and not as markup.
        received.setSubject("<b>Printer</b> broken");
        received.setFrom(new javax.mail.internet.InternetAddress("client@localhost"));
        try {
            AppBeans.<ServiceDeskController>get(ServiceDeskController.NAME)
                    .notifyByEmail(received, new IllegalStateException("no pattern"), null, false);
        } finally {
            config.setErrorNotificationEmail(null);
        }

        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        String body = GreenMailUtil.getBody(smtp.getReceivedMessages()[0]);
        assertTrue(body.contains("\"&lt;b&gt;Printer&lt;/b&gt; broken\""), body);
    }

    @Test
    void aServiceDeskMailGivesATaskNamedByItsSubjectAndItsDescriptionFile() throws Exception {
        // The pattern uses the default process and is persisted before the controller reads it.
        TaskPattern pattern = new TaskPattern();
        pattern.setPatternName("Service desk");
        pattern.setTaskName("Service desk");
        pattern.setProc(AppBeans.<TaskWorker>get(TaskWorker.NAME).getDefaultProc());
        persistence.runInTransaction(em -> em.persist(pattern));
        javax.mail.internet.MimeMessage received = new javax.mail.internet.MimeMessage((javax.mail.Session) null);
        received.setSubject("i10 Printer broken");
        received.setFrom(new javax.mail.internet.InternetAddress("client@localhost"));
        received.setRecipients(javax.mail.Message.RecipientType.TO, "desk@localhost");
        // The sent date is appended to the task name below in day.month.year form.
        received.setSentDate(new GregorianCalendar(2026, 11, 14).getTime());
        received.setText("The printer on floor 2 is broken");
        ServiceDeskController controller = AppBeans.get(ServiceDeskController.NAME);
        // parse turns the received mail into the MessageInfo that both controller calls below
        // read.
        ServiceDeskController.MessageInfo info = ServiceDeskController.MessageInfo.parse(received);

        // The task is named from the subject plus the sent date in brackets.
        Task task = controller.createTaskFromPattern(pattern, info);
        // processText returns the entities it made; the first is expected to be the stored
        // description file.
        List<Entity> made = controller.processText(info, task, null, "The printer on floor 2 is broken");

        assertEquals("i10 Printer broken (14.12.2026)", task.getTaskName());
        FileDescriptor file = (FileDescriptor) made.get(0);
        assertEquals("Mail.txt", file.getName());
        // The file holds From, To and Text blocks with CRLF line ends and a blank line between
        // blocks. The Subject line follows directly after the To address.
        assertEquals("From:\r\nclient@localhost\r\n\r\nTo:\r\ndesk@localhost\r\nSubject: i10 Printer broken\r\n\r\n"
                + "Text:\r\nThe printer on floor 2 is broken",
                new String(AppBeans.<FileStorageAPI>get(FileStorageAPI.NAME).loadFile(file)));
    }

    private TsUser user(String name) {
        TsUser user = new TsUser();
        // The login is the first word of the name in lower case plus a random UUID, so users from
        // repeated runs never clash. The mail address is built from the same login.
        String login = name.split(" ")[0].toLowerCase() + "-" + UUID.randomUUID();
        user.setLogin(login);
        user.setLoginLowerCase(login);
        user.setActive(true);
        user.setName(name);
        user.setEmail(login + "@localhost");
        // New users join the admin's group.
        user.setGroup(session.getUser().getGroup());
        persistence.runInTransaction(em -> em.persist(user));
        return user;
    }

    private Task task(String name) {
        Task task = new Task();
        task.setProc(AppBeans.<TaskWorker>get(TaskWorker.NAME).getDefaultProc());
        task.setTaskName(name);
        persistence.runInTransaction(em -> em.persist(task));
        // Returns the copy loaded in a second transaction, not the instance passed to persist.
        return persistence.callInTransaction(em -> em.find(Task.class, task.getId()));
    }

    private CardInfo notice(com.telsaria.workflow.core.entity.Card card, TsUser user) {
        // The one card info for that card and user; getSingleResult fails if there is none or more
        // than one.
        return persistence.callInTransaction(em -> em.createQuery(
                "select ci from wf$CardInfo ci where ci.card.id = :card and ci.user.id = :user", CardInfo.class)
                .setParameter("card", card.getId()).setParameter("user", user.getId()).getSingleResult());
    }

    private MimeMessage mailTo(TsUser user) throws Exception {
        return mailTo(user.getEmail());
    }

    /** The mail queued for the address, once the queue is sent (waits up to 10 s for it). */
    private MimeMessage mailTo(String address) throws Exception {
        // Queued mail is sent only when the queue is processed, so the queue is flushed before
        // polling.
        AppBeans.<EmailerAPI>get(EmailerAPI.NAME).processQueuedEmails();
        for (int i = 0; i < 100; i++) {
            for (MimeMessage mail : smtp.getReceivedMessages()) {
                // Only the first recipient is compared, as a string.
                if (address.equals(mail.getAllRecipients()[0].toString()))
                    return mail;
            }
            // 100 rounds of 100 ms give the 10 s limit before the AssertionError.
            Thread.sleep(100);
        }
        throw new AssertionError("no mail to " + address);
    }
}
