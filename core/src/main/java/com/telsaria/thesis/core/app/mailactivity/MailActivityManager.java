/*
 * Polls a mailbox on the cluster master and turns each reply letter into a finished workflow
 * assignment. scheduledMailCheck opens the store through getUnreadContext and lets the configured
 * LetterProcessingStrategy pick the letters. It runs finishAssignment on each letter, then flags
 * the letter whatever the outcome. finishAssignment reads the assignment id and the localized
 * outcome from the subject, checks the sender, collects comment and attachments, and commits. It
 * then runs the workflow step in a second transaction under the assignee's session. Failures
 * surface as MailActivityException, and sendErrorMessageByEmail may answer them with a
 * notification mail.
 */
package com.telsaria.thesis.core.app.mailactivity;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.cuba.security.entity.UserSubstitution;
import com.telsaria.cuba.security.sys.UserSessionManager;
import com.telsaria.thesis.core.app.LocaleProvider;
import com.telsaria.thesis.core.app.ThesisPerformanceLogger;
import com.telsaria.thesis.core.config.MailActivityConfig;
import com.telsaria.thesis.core.entity.TsAssignment;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.app.WfWorkerAPI;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.exception.WorkflowException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.annotation.ManagedBean;
import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;
import javax.mail.search.FlagTerm;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.perf4j.StopWatch;
import org.perf4j.log4j.Log4JStopWatch;

/**
 * This singleton is activated on master node.
 */
@ManagedBean(MailActivityManager.NAME)
public class MailActivityManager {

    public static final String NAME = "ts_MailActivityManager";

    protected Log log = LogFactory.getLog(NAME);
    protected Logger perfLogger = Logger.getLogger(ThesisPerformanceLogger.class);
    /**
     * Filled by the injected setConfiguration setter, so it is set before any scheduled call reads
     * it.
     */
    protected MailActivityConfig mailActivityConfig;

    @Inject
    protected ClusterManagerAPI clusterManagerAPI;
    @Inject
    protected Authentication authentication;
    @Inject
    protected Persistence persistence;
    @Inject
    protected WfEngineAPI wfEngine;
    @Inject
    protected Messages messages;
    @Inject
    protected MailActivityAssignmentNotificationBean mailActivityAssignmentNotificationBean;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected Metadata metadata;
    @Inject
    protected UserSessionManager userSessionManager;
    @Inject
    protected FileStorageAPI fileStorageAPI;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected Configuration configuration;
    @Inject
    protected WfWorkerAPI wfWorkerAPI;
    @Inject
    protected MailActivityWorker mailActivityWorker;
    @Inject
    protected WfService wfService;

    /**
     * Resolves the MailActivityConfig interface once from Configuration; every later read of
     * connection, mode and attachment settings goes through the stored instance.
     */
    @Inject
    protected void setConfiguration(Configuration configuration) {
        mailActivityConfig = configuration.getConfig(MailActivityConfig.class);
    }

    /**
     * Maps the configured mode to a strategy: 1 gives MarkAsDeletedStrategy, 2 gives
     * MarkAsSeenStrategy, and any other value throws IllegalArgumentException. A fresh instance is
     * built on each call, and both getUnreadContext and scheduledMailCheck call it, each reading
     * the mode anew.
     */
    protected LetterProcessingStrategy getLetterProcessingStrategy() {
        int messageProcessingMode = mailActivityConfig.getMessageProcessingMode();

        if (messageProcessingMode == MarkAsSeenStrategy.ID) {
            return new MarkAsSeenStrategy();
        } else if (messageProcessingMode == MarkAsDeletedStrategy.ID) {
            return new MarkAsDeletedStrategy();
        } else {
            throw new IllegalArgumentException("Illegal message processing mode : " + messageProcessingMode);
        }
    }

    /**
     * Entry point for the scheduler; it does nothing until the application is started, while the
     * feature is disabled, or on a non-master node. All work runs between authentication.begin and
     * the authentication.end in the finally block.
     */
    public void scheduledMailCheck() {
        if (!AppContext.isStarted())
            return;

        if (!mailActivityConfig.getEnabled() || !clusterManagerAPI.isMaster()) {
            return;
        }

        Context context = null;
        try {
            authentication.begin();
            // The folder comes back open read-write, which the flag updates in the loop below
            // need.
            context = getUnreadContext();
            List<Message> unreadLetters = context.unreadLetters;

            log.debug("Mail Activity: " + unreadLetters.size() + " unread letters currently waiting in the queue");

            LetterProcessingStrategy letterProcessingStrategy = getLetterProcessingStrategy();

            // Each letter is handled on its own; every exception is caught inside the loop, so one
            // bad letter cannot stop the rest from being processed or flagged.
            for (Message unreadLetter : unreadLetters) {
                try {
                    try {
                        finishAssignment(unreadLetter);
                    } catch (MailActivityException e) {
                        log.debug("Mail Activity: Sending error message. Error type - " + e.getMailActivityTypeError().getId());
                        // The error type decides inside sendErrorMessageByEmail whether a reply is
                        // actually mailed.
                        sendErrorMessageByEmail(unreadLetter, e.getMailActivityTypeError());
                    } catch (Throwable e) {
                        log.error(ExceptionUtils.getStackTrace(e));
                    }
                } finally {
                    // Runs after success and failure alike, so a letter is never picked up twice:
                    // with SEEN it drops out of the next unread search, with DELETED it is
                    // expunged when the folder closes.
                    try {
                        unreadLetter.setFlags(new Flags(letterProcessingStrategy.getMarkFlag()), true);
                    } catch (MessagingException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
            // Must close the folder before the store; passing true here is what removes the
            // DELETED letters from the mailbox.
            context.folder.close(letterProcessingStrategy.expungeFolderOnClose());
            context.store.close();
        } catch (MessagingException | IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } finally {
            // Covers exits by exception before the normal close; after a normal close the store
            // reports not connected, so it is not closed again.
            if (context != null && context.store.isConnected()) {
                try {
                    context.store.close();
                } catch (MessagingException e) {
                    log.error(e.getMessage(), e);
                }
            }
            authentication.end();
        }
    }

    /**
     * Builds the JavaMail session from config, connects, opens "Inbox" read-write and lets the
     * strategy select letters. If opening or searching fails, opened stays false and the store is
     * closed before the exception propagates. On success the caller owns the open folder and store
     * and must close them.
     */
    protected Context getUnreadContext() throws MessagingException, IOException {
        String mailHost = mailActivityConfig.getHost();
        StopWatch connectionWatch = new Log4JStopWatch("MailActivity : Connecting to '" + mailHost + "'", perfLogger);
        connectionWatch.start();

        Properties properties = new Properties();
        String protocol = mailActivityConfig.getProtocol();
        if (protocol == null) {
            // A missing protocol is a configuration error and aborts the whole check before any
            // connection attempt.
            throw new IllegalStateException("Property 'thesis.mailActivity.protocol' is not set");
        }
        properties.put("mail.store.protocol", protocol.toLowerCase());
        setDefaultProperties(protocol, properties);
        String additionalProperties = mailActivityConfig.getAdditionalParams();
        if (StringUtils.isNotEmpty(additionalProperties)) {
            // The text is read in Properties key=value line format and loaded after the defaults,
            // so a line such as mail.imap.timeout=5000 replaces the default value set just above.
            properties.load(new StringReader(additionalProperties));
        }

        log.debug("Email session properties: " + properties.toString());

        Session emailSession = Session.getInstance(properties);
        if (mailActivityConfig.getDebugMode()) {
            emailSession.setDebug(true);
        }
        Store emailStore = emailSession.getStore();
        emailStore.connect(mailHost, mailActivityConfig.getPort(), mailActivityConfig.getUserName(), mailActivityConfig.getPassword());
        connectionWatch.stop();

        StopWatch messageWatch = new Log4JStopWatch("MailActivity : Search unread messages", perfLogger);
        messageWatch.start();
        Folder emailFolder;
        List<Message> unreadLetters;
        boolean opened = false;
        try {
            emailFolder = emailStore.getFolder("Inbox");
            emailFolder.open(Folder.READ_WRITE);
            // A separate strategy instance from the one scheduledMailCheck uses, both built from
            // the same config value.
            unreadLetters = getLetterProcessingStrategy().getUnreadLetters(emailFolder);
            opened = true;
        } finally {
            if (!opened) {
                emailStore.close();
            }
        }
        messageWatch.stop();

        return new Context(unreadLetters, emailFolder, emailStore);
    }

    /**
     * Only imap and imaps get a fetch size of 1048576 bytes with partial fetch off. Timeouts are
     * added only when positive: a read/write timeout of 30000 sets both mail.<protocol>.timeout
     * and mail.<protocol>.writetimeout to 30000, while 0 leaves the JavaMail defaults.
     */
    protected void setDefaultProperties(String protocol, Properties properties) {
        String protocolInLowerCase = protocol.toLowerCase().trim();
        if (Lists.newArrayList("imap", "imaps").contains(protocolInLowerCase)) {
            properties.put("mail." + protocolInLowerCase + ".fetchsize", 1048576);
            properties.put("mail." + protocolInLowerCase + ".partialfetch", false);
        }

        int connectionTimeoutMillis = mailActivityConfig.getConnectionTimeoutMillis();
        int readWriteTimeoutMillis = mailActivityConfig.getReadWriteTimeoutMillis();
        if (connectionTimeoutMillis > 0) properties.put("mail." + protocolInLowerCase + ".connectiontimeout", connectionTimeoutMillis);
        if (readWriteTimeoutMillis > 0) {
            properties.put("mail." + protocolInLowerCase + ".timeout", readWriteTimeoutMillis);
            properties.put("mail." + protocolInLowerCase + ".writetimeout", readWriteTimeoutMillis);
        }
    }

    /**
     * Validation order matters because each step needs the previous one: parse the letter, find
     * the assignment, check that the card still exists, check the sender, and reject an already
     * finished assignment. Then it switches to the assignee, resolves the outcome, and collects
     * the response and attachments. A WorkflowException from any step, including the one thrown
     * for finished assignments, becomes ILLEGAL_ACTION. The first transaction is ended in the
     * finally block on every path.
     */
    protected void finishAssignment(Message message) throws MailActivityException {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            LetterInfo letterInfo = LetterInfo.parse(message);
            log.debug("Mail activity: Processing letter with subject " + letterInfo.subject);

            TsAssignment assignment = (TsAssignment) getAssignment(letterInfo, em);

            // A missing card reference or a card no longer in the database both map to
            // CARD_DELETED.
            if (assignment.getCard() == null || em.find(assignment.getCard().getClass(), assignment.getCard().getId()) == null){
                throw new MailActivityException(MailActivityTypeError.CARD_DELETED);
            }

            if (!isValidEmail(assignment, letterInfo, em)) {
                throw new MailActivityException(MailActivityTypeError.NOT_VALID_EMAIL);
            }

            if (assignment.getFinished() != null) {
                throw new WorkflowException("No active execution");
            }

            if (userSessionSource.getUserSession() != null)
                userSessionManager.removeSession(userSessionSource.getUserSession());
            authentication.begin(assignment.getUser().getLogin());
            Locale locale = LocaleProvider.get(assignment.getUser().getLanguage());

            // The assignee's language is used because the subject carries the outcome name as
            // localized for that user.
            MailActivityWorker.ProcessOutcomeInfo processOutcomeInfo = getProcessOutcomeInfoFromSubject(letterInfo.subject, assignment, locale);
            UserResponse userResponse = getUserResponse(letterInfo, processOutcomeInfo, assignment, locale);

            List<CardAttachment> attachments = userResponse.fileContent;
            // When taking attachments from letters is switched off, an outcome that requires
            // attachment types cannot be completed by mail and is rejected with
            // NO_ADD_ATTACHMENTS.
            if (BooleanUtils.isNotTrue(mailActivityConfig.getGetAttachmentsFromMessages())
                    && processOutcomeInfo.getRequiredAttachmentTypes() != null
                    && !processOutcomeInfo.getRequiredAttachmentTypes().isEmpty()) {
                throw new MailActivityException(MailActivityTypeError.NO_ADD_ATTACHMENTS);
            } else {
                // fill attachments
                if (BooleanUtils.isTrue(mailActivityConfig.getGetAttachmentsFromMessages()) && !attachments.isEmpty()) {
                    // One attachment type, chosen by getAttachmentCode, is applied to every file
                    // of the letter.
                    AttachmentType attachmentType = getAttachmentType(processOutcomeInfo, assignment);
                    for (CardAttachment attachment : attachments) {
                        fillAttachmentFromMessage(attachment, assignment, attachmentType);
                        // The FileDescriptor is persisted before the CardAttachment that
                        // references it.
                        em.persist(attachment.getFile());
                        em.persist(attachment);
                    }
                }
            }

            if ("CANCEL_PROCESS_ACTION".equals(processOutcomeInfo.getName())) {
                // For a cancel outcome an extra "Canceled" assignment records the user's comment,
                // since the process itself is halted rather than finished.
                Assignment cancelAssignment = createCancelAssignment(assignment);
                cancelAssignment.setComment(userResponse.comment);
                em.persist(cancelAssignment);
            }
            assignment.setByMailActivity(true);
            // Commits attachments, the cancel record and the byMailActivity flag before the
            // workflow step, which runs in its own transaction below.
            tx.commit();

            // run finish assignment process in another transaction
            persistence.createTransaction()
                    .execute(new Transaction.Callable<Object>() {
                        @Override
                        public Object call(EntityManager em) {
                            wfService.deleteNotifications(assignment.getCard(), assignment.getUser());
                            if ("CANCEL_PROCESS_ACTION".equals(processOutcomeInfo.getName())) {
                                 // halt the process by mail activity
                                 wfEngine.cancelProcess(assignment.getCard());
                            } else {
                                // check resolution task and add data to process variable
                                if ("Resolution".equals(assignment.getName())) {
                                    // Resolution assignments also get the process variable "move"
                                    // set to "Ok" before the assignment is finished.
                                    appendResolution(assignment, userResponse.comment);
                                }
                                wfEngine.finishAssignment(assignment.getId(), processOutcomeInfo.getName(), userResponse.comment);
                            }
                            return null;
                        }
            });
            userSessionManager.removeSession(userSessionSource.getUserSession());
            authentication.begin();
            log.debug("Mail Activity: Assignment " + assignment.getId() + " successfully finished");
        } catch (WorkflowException e) {
            throw new MailActivityException(MailActivityTypeError.ILLEGAL_ACTION);
        } finally {
            tx.end();
        }
    }

    /**
     * Looks up the attachment type whose code getAttachmentCode chooses and returns the first
     * match of the query.
     */
    protected AttachmentType getAttachmentType(MailActivityWorker.ProcessOutcomeInfo info,
                                               Assignment assignment) {
        return (AttachmentType) persistence.getEntityManager()
                .createQuery("select at from wf$AttachmentType at where at.code = :code")
                .setParameter("code", getAttachmentCode(info))
                .getFirstResult();
    }

    /**
     * Uses the first required attachment type code of the outcome, or "AttachmentType.attachment"
     * when the outcome requires none.
     */
    protected String getAttachmentCode(MailActivityWorker.ProcessOutcomeInfo info) {
        if (info.getRequiredAttachmentTypes() == null || info.getRequiredAttachmentTypes().isEmpty()) {
            return "AttachmentType.attachment";
        }

        return info.getRequiredAttachmentTypes().get(0);
    }

    /**
     * The creator is set to the assignee, not to the address the letter came from, which may be a
     * substitute.
     */
    protected void fillAttachmentFromMessage(CardAttachment card,
                                             Assignment assignment,
                                             AttachmentType attachType) {
        card.setCard(assignment.getCard());
        card.setAssignment(assignment);
        card.setAttachType(attachType);
        card.setSubstitutedCreator(assignment.getUser());
    }

    /**
     * Forces "move" to "Ok" in the card's process variables. With no variables at all, a
     * single-entry map holding only that pair is written.
     */
    protected void appendResolution(Assignment assignment, String userResponseComment) {
        Map<String, Object> params = wfWorkerAPI.getProcessVariables(assignment.getCard());
        if (params == null)
            params = Collections.singletonMap("move", (Object) "Ok");
        else {
            params.remove("move");
            params.put("move", "Ok");
        }
        wfWorkerAPI.setProcessVariables(assignment.getCard(), params);
    }

    /**
     * The assignment id must sit between the last "(" and the last ")" of the subject. Missing
     * brackets, a ")" before the "(", a null subject or a malformed UUID all throw a
     * RuntimeException here and map to ILLEGAL_SUBJECT, as does an id with no stored assignment.
     */
    @Nonnull
    protected Assignment getAssignment(@Nonnull LetterInfo letterInfo, EntityManager entityManager) throws MailActivityException {
        String subject = letterInfo.subject;
        Assignment assignment;
        try {
            // For "Sign (abc) - Ok", lastIndexOf("(") is 5 and lastIndexOf(")") is 9, so
            // substring(6, 9) yields "abc".
            String id = subject.substring(subject.lastIndexOf("(") + 1, subject.lastIndexOf(")"));

            assignment = entityManager.find(Assignment.class, UuidProvider.fromString(id));
        } catch (RuntimeException e) {
            throw new MailActivityException(MailActivityTypeError.ILLEGAL_SUBJECT);
        }

        if (assignment == null)
            throw new MailActivityException(MailActivityTypeError.ILLEGAL_SUBJECT);

        return assignment;
    }

    /**
     * Builds an already-finished record: outcome "Ok", the same user as both assignee and
     * finisher, the same card and process. The flag is written by attribute name through
     * setValueEx.
     */
    protected Assignment createCancelAssignment(Assignment prevAssignment) {
        Assignment assignment = metadata.create(Assignment.class);

        assignment.setName("Canceled");
        assignment.setOutcome("Ok");
        assignment.setUser(prevAssignment.getUser());
        assignment.setFinishedByUser(prevAssignment.getUser());
        assignment.setCard(prevAssignment.getCard());
        assignment.setProc(prevAssignment.getProc());
        // set correct finish type
        assignment.setValueEx("byMailActivity", true);
        return assignment;
    }

    /**
     * The sender passes if the address equals the assignee's email, ignoring case. Otherwise it
     * must match the email of a user who substitutes for the assignee today. A substitution counts
     * when it has no dates, when today lies within both dates, or when it is open on the missing
     * side.
     */
    protected boolean isValidEmail(Assignment assignment, LetterInfo letterInfo, EntityManager em) {
        if (!StringUtils.equalsIgnoreCase(assignment.getUser().getEmail(), letterInfo.emailFrom)) {
            TypedQuery<UserSubstitution> query = em.createQuery("select us from sec$UserSubstitution us " +
                    "where us.substitutedUser.id=:userId and ((us.startDate is null and us.endDate is null) or " +
                    "(:today >= us.startDate and :today <= us.endDate) " +
                    "or (us.endDate is null and :today >= us.startDate) " +
                    "or (us.startDate is null and :today <= us.endDate))", UserSubstitution.class);
            query.setParameter("userId", assignment.getUser().getId());
            // Today is truncated to midnight, so substitution dates compare by day; a substitution
            // whose endDate is today at midnight still matches.
            query.setParameter("today", DateUtils.truncate(Calendar.getInstance().getTime(), Calendar.DATE));

            List<UserSubstitution> substitutions = query.getResultList();
            for (UserSubstitution userSubstitution : substitutions) {
                if (StringUtils.equalsIgnoreCase(userSubstitution.getUser().getEmail(), letterInfo.emailFrom)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * The outcome is the subject text after the last "-", skipping the dash and one following
     * character. For "Sign (abc) - Approve" the dash is at 11, so the text from 13 is "Approve". A
     * subject without "-" gives index 1 rather than failing; only a trailing "-" throws. The text
     * must exactly equal the localized name of one available outcome, otherwise ILLEGAL_SUBJECT is
     * raised.
     */
    @Nonnull
    protected MailActivityWorker.ProcessOutcomeInfo getProcessOutcomeInfoFromSubject(String subject,
                                                                                     Assignment assignment,
                                                                                     Locale locale)
            throws MailActivityException {
        String localeOutcomeName;
        try {
            // take the part after the last "-" in subject, skipping the dash and the following character
            localeOutcomeName = subject.substring(subject.lastIndexOf("-") + 2, subject.length());
        } catch (IndexOutOfBoundsException e) {
            throw new MailActivityException(MailActivityTypeError.ILLEGAL_SUBJECT);
        }

        MailActivityWorker.ProcessOutcomeInfo outcomeInfoFromSubject = null;
        Collection<MailActivityWorker.ProcessOutcomeInfo> availableProcessOutcomes =
                mailActivityWorker.getAvailableProcessOutcomes(assignment);

        for (MailActivityWorker.ProcessOutcomeInfo outcomeInfo : availableProcessOutcomes) {
            // Message keys are the bare name for CANCEL_PROCESS_ACTION and
            // assignmentName.outcomeName otherwise, e.g. "Approval.Ok" for outcome "Ok" on
            // assignment "Approval".
            String outcomeName = (outcomeInfo.getName().equals("CANCEL_PROCESS_ACTION")) ? outcomeInfo.getName() :
                    assignment.getName() + "." +
                            outcomeInfo.getName();
            String actualOutcomeName = messages.getMessage(assignment.getProc().getMessagesPack(), outcomeName, locale);

            // Case-sensitive comparison; the first matching outcome wins.
            if (actualOutcomeName.equals(localeOutcomeName)) {
                outcomeInfoFromSubject = outcomeInfo;
                break;
            }
        }

        if (outcomeInfoFromSubject == null) {
            throw new MailActivityException(MailActivityTypeError.ILLEGAL_SUBJECT);
        }

        return outcomeInfoFromSubject;
    }

    /**
     * Collects the reply text and stored attachment files. Letter content that is neither String
     * nor Multipart yields empty text. It then enforces three rules: a comment when the outcome
     * demands one; an attachment when one is required and the card has none yet of the first
     * required type; and a size limit. A limit of 10 MB gives 10485760 bytes.
     */
    protected UserResponse getUserResponse(LetterInfo letterInfo, MailActivityWorker.ProcessOutcomeInfo outcome,
                                  Assignment assignment, Locale locale) throws MailActivityException {
        UserResponse userResponse = new UserResponse();

        if (letterInfo.content instanceof String) {
            // Strips each markup tag, so "<b>Yes</b>" becomes "Yes", then trims the result.
            String textContent = ((String)letterInfo.content)
                    .replaceAll("<[^<]*?>", "")
                    .trim();
            userResponse.textContent.append(textContent);
        } else if (letterInfo.content instanceof Multipart) {
            Multipart multipart = (Multipart) letterInfo.content;
            parseMultiPart(multipart, userResponse);
        }

        userResponse.comment = getUserResponseComment(userResponse.textContent, locale, assignment, outcome);
        if (outcome.getIsCommentNecessary() && StringUtils.isBlank(userResponse.comment)) {
            // Files were already saved to storage during parsing, so they are removed here before
            // rejecting the letter.
            removeStoredFiles(userResponse);
            throw new MailActivityException(MailActivityTypeError.NO_COMMENT);
        }

        if (outcome.getRequiredAttachmentTypes() != null && !outcome.getRequiredAttachmentTypes().isEmpty()
                && userResponse.fileContent.isEmpty() && !mailActivityWorker.hasAttachment(assignment.getCard(), outcome.getRequiredAttachmentTypes().get(0))) {
            throw new MailActivityException(MailActivityTypeError.ATTACHMENTS);
        }

        long maxSize = configuration.getConfig(MailActivityConfig.class).getMaxUploadSizeMb() * 1024L
                * 1024; // bytes
        if (userResponse.totalAttachmentsSize > maxSize) {
            removeStoredFiles(userResponse);
            throw new MailActivityException(MailActivityTypeError.ATTACHMENTS_SIZE_EXCEED);
        }
        return userResponse;
    }

    /**
     * Removes each already-saved file; a storage error is logged and the loop continues with the
     * next file.
     */
    private void removeStoredFiles(UserResponse userResponse) {
        for (CardAttachment attachment : userResponse.fileContent) {
            try {
                fileStorageAPI.removeFile(attachment.getFile());
            } catch (FileStorageException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Walks the parts recursively. A part with a file name becomes a CardAttachment whose bytes
     * are saved to file storage right away, with its size added to the total. Other parts add
     * their trimmed text unless it contains "<div" or "<html", which keeps HTML alternatives out
     * of the comment; nested multiparts recurse. Any mail, storage or I/O error becomes
     * PARSING_LETTER.
     */
    protected void parseMultiPart(Multipart multipart, UserResponse userResponse) throws MailActivityException {
        try {
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart bodyPart = multipart.getBodyPart(i);
                if (bodyPart.getFileName() != null) {
                    CardAttachment attachment = metadata.create(CardAttachment.class);
                    String fileName = MimeUtility.decodeText(bodyPart.getFileName());
                    attachment.setName(removeFileNameIllegalCharacters(fileName));
                    FileDescriptor fd = createFileDescriptor(bodyPart);
                    attachment.setFile(fd);
                    userResponse.fileContent.add(attachment);
                    userResponse.totalAttachmentsSize += fd.getSize();
                } else {
                    Object content = bodyPart.getContent();
                    if (content == null) {
                        // Null content falls back to the part itself, which is neither String nor
                        // Multipart, so the part is skipped.
                        content = bodyPart;
                    }
                    if (content instanceof String &&
                            !(StringUtils.containsIgnoreCase((String) content, "<div")
                                || StringUtils.containsIgnoreCase((String) content, "<html"))) {
                        userResponse.textContent.append(((String) content).trim());
                    } else if (content instanceof Multipart) {
                        parseMultiPart((Multipart) content, userResponse);
                    }
                }
            }
        } catch (MessagingException | FileStorageException | IOException e) {
            throw new MailActivityException(MailActivityTypeError.PARSING_LETTER);
        }
    }

    /**
     * Reads the whole part into memory, records its byte count as the size and saves the bytes
     * through FileStorageAPI. The extension comes from the decoded name before cleaning:
     * "report.final.pdf" gives "pdf", and a name without a dot gives "".
     */
    protected FileDescriptor createFileDescriptor(BodyPart bodyPart)
            throws MessagingException, IOException, FileStorageException {
        String fileName = MimeUtility.decodeText(bodyPart.getFileName());
        FileDescriptor fd = metadata.create(FileDescriptor.class);
        fd.setName(removeFileNameIllegalCharacters(fileName));
        fd.setExtension(fileName.lastIndexOf(".") == -1 ? "" : fileName.substring(fileName.lastIndexOf(".") + 1));
        fd.setCreateDate(timeSource.currentTimestamp());

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        IOUtils.copy(bodyPart.getInputStream(), stream);
        fd.setSize((long) stream.size());

        fileStorageAPI.saveFile(fd, stream.toByteArray());
        return fd;
    }

    /**
     * Replaces each of ten path and wildcard characters with "_", e.g. "a/b:c.txt" becomes
     * "a_b_c.txt".
     */
    protected String removeFileNameIllegalCharacters(String fileName) {
        List<String> illegalCharacters = Arrays.asList("/", "\\", ":", "*", "?", "<", ">", "|", "%", "\"");
        for (String illegal : illegalCharacters) {
            fileName = fileName.replace(illegal, "_");
        }
        return fileName;
    }

    /**
     * Removes the localized "commentResponseMsg" prefix only when the text starts with it. With
     * prefix "Comment:" and text "Comment:Fine" the result is "Fine". The delete edits the
     * caller's StringBuilder in place, and the remainder is not trimmed.
     */
    protected String getUserResponseComment(StringBuilder textContent,
                                         Locale locale,
                                         Assignment assignment,
                                         MailActivityWorker.ProcessOutcomeInfo outcome) {
        String messageComment = messages.getMessage(getClass(), "commentResponseMsg", locale);

        StringBuilder comment = textContent.toString().startsWith(messageComment)
                ? textContent.delete(0, messageComment.length())
                : textContent;

        return comment.toString();
    }

    /**
     * For PARSING_LETTER, ILLEGAL_SUBJECT and NOT_VALID_EMAIL it only logs and sends nothing. For
     * other types it re-parses the letter and resolves the assignment and outcome again, then
     * mails the error through the notification bean inside its own transaction. Any failure here,
     * including a failed re-resolution, is logged and swallowed.
     */
    protected void sendErrorMessageByEmail(Message letter, MailActivityTypeError typeError) {
        if (typeError == MailActivityTypeError.PARSING_LETTER
                || typeError == MailActivityTypeError.ILLEGAL_SUBJECT
                || typeError == MailActivityTypeError.NOT_VALID_EMAIL) {
            log.info("no send error message for error: " + messages.getMessage(getClass(), typeError.getId()));
            return;
        } else {
            log.info("error: " + messages.getMessage(getClass(), typeError.getId()));
        }

        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            LetterInfo letterInfo = LetterInfo.parse(letter);

            Assignment assignment = getAssignment(letterInfo, em);
            Locale locale = LocaleProvider.get(assignment.getUser().getLanguage());

            MailActivityWorker.ProcessOutcomeInfo processOutcomeInfo = getProcessOutcomeInfoFromSubject(letterInfo.subject, assignment, locale);

            mailActivityAssignmentNotificationBean.sendAssignmentMail(assignment, typeError, processOutcomeInfo);

            tx.commit();
        } catch (Throwable e) {
            log.error(ExceptionUtils.getStackTrace(e));
        } finally {
            tx.end();
        }
    }

    /**
     * Carries the open folder and store from getUnreadContext to scheduledMailCheck, which closes
     * the folder first and then the store.
     */
    public static class Context {
        protected List<Message> unreadLetters;
        protected Folder folder;
        protected Store store;

        public Context(List<Message> unreadLetters, Folder folder, Store store) {
            this.unreadLetters = unreadLetters;
            this.folder = folder;
            this.store = store;
        }
    }

    /**
     * Per-letter accumulator: raw text, attachments already saved to storage, their total size in
     * bytes, and the comment derived from the text.
     */
    protected class UserResponse {
        private StringBuilder textContent = new StringBuilder();
        private List<CardAttachment> fileContent = new ArrayList<>();
        private long totalAttachmentsSize = 0L;
        private String comment = "";
    }

    /**
     * Snapshot of the letter fields the processing needs, read eagerly so a read failure surfaces
     * as one PARSING_LETTER error.
     */
    public static class LetterInfo {
        protected String subject;
        protected String emailFrom;
        protected Object content;

        public static LetterInfo parse(Message message) throws MailActivityException {
            LetterInfo letterInfo = new LetterInfo();
            try {
                // The subject is cut to at most 480 characters; a null subject stays null and
                // later fails subject parsing.
                letterInfo.subject = StringUtils.substring(message.getSubject(), 0, 480);
                Address[] from = message.getFrom();
                // Only the first From address is used; a letter with no From header gets a null
                // sender.
                letterInfo.emailFrom = from == null ? null : ((InternetAddress) from[0]).getAddress();
                letterInfo.content = message.getContent();
            } catch (MessagingException | IOException e) {
                throw new MailActivityException(MailActivityTypeError.PARSING_LETTER);
            }

            return letterInfo;
        }
    }

    /**
     * A strategy couples letter selection with the flag set after processing and with whether
     * closing the folder expunges. getId matches the configured message processing mode.
     */
    public interface LetterProcessingStrategy {

        int getId();

        boolean expungeFolderOnClose();

        Flags.Flag getMarkFlag();

        List<Message> getUnreadLetters(Folder emailFolder) throws MessagingException;
    }

    /**
     * Mode 1 takes every message in the inbox regardless of read state, marks each DELETED and
     * expunges on close, so handled letters leave the mailbox.
     */
    public static class MarkAsDeletedStrategy implements LetterProcessingStrategy {

        public static final int ID = 1;

        @Override
        public int getId() {
            return ID;
        }

        @Override
        public boolean expungeFolderOnClose() {
            return true;
        }

        @Override
        public Flags.Flag getMarkFlag() {
            return Flags.Flag.DELETED;
        }

        @Override
        public List<Message> getUnreadLetters(Folder emailFolder) throws MessagingException {
            return Arrays.asList(emailFolder.getMessages());
        }
    }

    /**
     * Mode 2 takes only messages without the SEEN flag and marks them SEEN without expunging, so
     * handled letters stay in the mailbox but are not selected again.
     */
    public static class MarkAsSeenStrategy implements LetterProcessingStrategy {

        public static final int ID = 2;

        @Override
        public int getId() {
            return ID;
        }

        @Override
        public boolean expungeFolderOnClose() {
            return false;
        }

        @Override
        public Flags.Flag getMarkFlag() {
            return Flags.Flag.SEEN;
        }

        @Override
        public List<Message> getUnreadLetters(Folder emailFolder) throws MessagingException {
            return Arrays.asList(emailFolder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false)));
        }
    }
}
