/*
 * Polls a mail inbox and turns each fetched message into a persisted Task built from a configured
 * pattern. scheduledMailCheck opens the store and folder through getUnreadContext, and the active
 * MessageProcessingStrategy chooses which messages to fetch and which flag to set on them
 * afterwards. For each message, createTask parses it into a MessageInfo, clones the pattern,
 * assigns an initiator and stores the body and parts as file attachments (processContent,
 * traverseMultiPart, create*Attachment) inside one transaction, then may start the workflow.
 * Per-message state is kept in two thread-locals that processContent must reset before any
 * attachment is created. Failures are reported by email through Groovy notification scripts.
 */
package com.telsaria.thesis.core.app;

import com.google.common.base.Preconditions;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.cuba.core.app.EmailerAPI;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.EmailException;
import com.telsaria.cuba.core.global.EmailInfo;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.config.ServiceDeskControllerConfig;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupTask;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.enums.StartTaskType;
import com.telsaria.thesis.core.enums.TaskState;
import com.telsaria.thesis.core.exception.StartProcessException;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.ProcRole;
import com.sun.mail.util.BASE64DecoderStream;

import groovy.lang.Binding;

import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.imageio.ImageIO;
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
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.search.FlagTerm;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.perf4j.StopWatch;
import org.perf4j.log4j.Log4JStopWatch;
import org.springframework.stereotype.Component;

@Component(ServiceDeskController.NAME)
public class ServiceDeskController implements ServiceDeskControllerAPI {

    public static final String NAME = "thesis_ServiceDeskController";
    /**
     * Plain-text bodies shorter than this many characters become the whole task description;
     * longer ones are cut to MESSAGE_SUBSTRING_LENGTH characters.
     */
    protected static final int MAX_MESSAGE_TEXT_LENGTH = 2000;
    /**
     * Number of leading characters kept in the description when a plain-text body reaches
     * MAX_MESSAGE_TEXT_LENGTH.
     */
    protected static final int MESSAGE_SUBSTRING_LENGTH = 200;
    /**
     * Pattern used for the sent date in task names. SimpleDateFormat is not thread-safe, so a new
     * formatter is created at each use instead of sharing one.
     */
    protected static final String DATE_FORMAT = "dd.MM.yyyy";
    protected Log log = LogFactory.getLog(ServiceDeskController.class);
    protected Logger perfLogger = Logger.getLogger(ThesisPerformanceLogger.class);

    protected ServiceDeskControllerConfig serviceDeskControllerConfig;
    protected GlobalConfig globalConfig;

    @Inject
    protected TaskWorker taskWorker;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Authentication authentication;

    @Inject
    protected Messages messages;

    @Inject
    protected FileStorageAPI fileStorageAPI;

    @Inject
    protected Metadata metadata;

    @Inject
    protected AttachmentWorker attachmentWorker;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected CopyCategoryAttributeAPI copyCategoryAttributeAPI;

    @Inject
    protected Scripting scripting;

    @Inject
    protected EmailerAPI emailerAPI;

    @Inject
    protected LicensingAPI licensingAPI;

    @Inject
    protected UrlWorker urlWorker;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected SecurityTools securityTools;

    @Inject
    protected CardSecurityAPI cardSecurityAPI;

    @Inject
    protected ClusterManagerAPI clusterManagerAPI;

    /**
     * Collects one notice per attachment dropped for exceeding the size limit. processContent
     * replaces it for each message, and createTask prepends its text to the task description; it
     * is per thread because this bean is a single shared instance.
     */
    protected ThreadLocal<StringBuilder> exceedFileSizeInfo = new ThreadLocal<>();

    /**
     * True until the first String part of the current message has been turned into the
     * description; processContent sets it to true, traverseMultiPart clears it.
     */
    protected ThreadLocal<Boolean> needSetDescription = new ThreadLocal<>();

    /**
     * Finds the first charset parameter in a content type or in text. Only an unquoted value made
     * of word characters and hyphens directly after "charset=" is captured.
     */
    protected Pattern charsetPattern = Pattern.compile(".*charset=([\\w-]+)");

    /**
     * Base name of the generated body attachment, read from localized messages in postConstruct.
     */
    protected String taskDescriptionFileName;

    /**
     * Licensee name, passed to the admin notification scripts as "organization".
     */
    protected String licensedTo;

    /**
     * Groovy scripts that build the subject and body of error emails; notifyByEmail picks one of
     * the two admin scripts by error kind.
     */
    protected final String adminTaskCreateNotificationScriptPath =
            "scripts/servicedesk/AdminTaskCreateErrorNotification.groovy";

    protected final String adminStartProcessNotificationScriptPath =
            "scripts/servicedesk/AdminStartProcessErrorNotification.groovy";

    protected final String senderNotificationScriptPath =
            "scripts/servicedesk/SenderErrorNotification.groovy";

    /**
     * Evaluates to "US-ASCII"; compared case-insensitively with charsets found in content types.
     */
    protected final String US_ASCII = StandardCharsets.US_ASCII.displayName();
    protected final String UTF8 = StandardCharsets.UTF_8.displayName();
    // MIME-TYPE: text/plain; charset="Windows-1251"
    protected final String CP1251 = "cp1251";
    // MIME-TYPE: text/plain; charset="cp1252"
    protected final String CP1252 = "cp1252";
    /**
     * A source charset equal to this makes decodeText return the text unchanged.
     */
    protected final String WIN1251 = "windows-1251";


    @Inject
    protected void setConfiguration(Configuration configuration) {
        // Both config proxies are resolved once at injection and read on each call afterwards, so
        // changed settings are seen by later runs.
        this.serviceDeskControllerConfig = configuration.getConfig(ServiceDeskControllerConfig.class);
        this.globalConfig = configuration.getConfig(GlobalConfig.class);
    }

    @PostConstruct
    protected void postConstruct() {
        // Both values are resolved once after injection and reused for every message and
        // notification.
        taskDescriptionFileName = getMessage("taskDescriptionFileName");
        licensedTo = licensingAPI.getLicensedTo();
        AppContext.addListener(new AppContext.Listener() {
            @Override
            public void applicationStarted() {
                // Set at application start so JavaMail reads the option when decoding content; the
                // value comes from config at that moment only.
                System.setProperty("mail.mime.ignoreunknownencoding",
                        Boolean.toString(serviceDeskControllerConfig.getIgnoreUnknownEncoding()));
            }

            @Override
            public void applicationStopped() {

            }
        });
    }

    /**
     * Maps the configured mode to a strategy: 2 gives MarkAsSeenStrategy, 1 gives
     * MarkAsDeletedStrategy, any other value throws IllegalArgumentException. A new instance is
     * built on each call.
     */
    protected MessageProcessingStrategy getMessageProcessingStrategy() {
        int messageProcessingMode = serviceDeskControllerConfig.getMessageProcessingMode();
        if (messageProcessingMode == 2) {
            return new MarkAsSeenStrategy();
        } else if (messageProcessingMode == 1) {
            return new MarkAsDeletedStrategy();
        } else {
            throw new IllegalArgumentException("Illegal message processing mode : " + messageProcessingMode);
        }
    }

    /**
     * Runs one polling pass. Each fetched message is passed to createTask, then flagged, and the
     * folder and store are closed in the finally block.
     */
    @Override
    public void scheduledMailCheck() {
        // Polling runs only after startup, when enabled, and only on the cluster master node, so a
        // clustered deployment does not process the same mailbox twice.
        if (AppContext.isStarted()
                && serviceDeskControllerConfig.getEnabled()
               && clusterManagerAPI.isMaster()) {
            Context context = null;
            boolean expungeOnClose = false;
            try {
                // Opens a system session so entity creation and createTaskFromPattern have a
                // current user; authentication.end in the outer finally closes it on every path.
                authentication.begin();
                context = getUnreadContext();
                List<Message> unreadMessages = context.unreadMessages;
                TaskPattern taskPattern = serviceDeskControllerConfig.getTaskPattern();
                boolean startProcess = serviceDeskControllerConfig.getStartProcessImmediately();
                // The strategy read here decides both the flag set on each message and whether
                // close expunges, so both follow the same mode as the fetch in getUnreadContext.
                MessageProcessingStrategy messageProcessingStrategy = getMessageProcessingStrategy();
                expungeOnClose = messageProcessingStrategy.expungeFolderOnClose();
             // The label lets a failed message skip straight to the next one; the finally block
             // below still flags it.
             iterateMessages:
                for (Message unreadMessage : unreadMessages) {
                    try {
                        createTask(unreadMessage, taskPattern, startProcess);
                    } catch (Exception e) {
                        log.error(ExceptionUtils.getStackTrace(e));
                        // Admin notification for a creation failure; task is null and
                        // startProcessError false, so the task-creation script is used.
                        notifyByEmail(unreadMessage, e, null, false);
                        continue iterateMessages;
                    } finally {
                        // the message is marked whether or not the task was created
                        try {
                            unreadMessage.setFlags(new Flags(messageProcessingStrategy.getMarkFlag()), true);
                        } catch (MessagingException e1) {
                            log.error(ExceptionUtils.getStackTrace(e1));
                        }
                    }
                }
            } catch (MessagingException | IOException e) {
                // Connection and folder errors end the whole pass; other runtime exceptions pass
                // up after the finally block has run.
                log.error(ExceptionUtils.getStackTrace(e));
            } finally {
                // Context stays null when getUnreadContext fails, and then nothing is closed here.
                // In delete mode close(true) expunges the messages flagged DELETED.
                if (context != null) {
                    try {
                        context.folder.close(expungeOnClose);
                    } catch (MessagingException e) {
                        log.error(ExceptionUtils.getStackTrace(e));
                    }
                    try {
                        context.store.close();
                    } catch (MessagingException e) {
                        log.error(ExceptionUtils.getStackTrace(e));
                    }
                }
                // Paired with authentication.begin above, so the system session ends even when the
                // pass fails.
                authentication.end();
            }
        }
    }

    /**
     * Connects using the configured protocol, host, port and credentials, opens the inbox
     * read-write and returns the strategy's message list together with the folder and store for
     * closing.
     */
    protected Context getUnreadContext() throws MessagingException, IOException {
        String mailHost = serviceDeskControllerConfig.getMailHost();
        StopWatch connectionWatch = new Log4JStopWatch("ServiceDesk : Connecting to '" + mailHost + "'", perfLogger);
        connectionWatch.start();
        // connect to inbox
        Properties properties = new Properties();
        String protocol = serviceDeskControllerConfig.getProtocol();
        if (protocol == null) {
            throw new IllegalStateException("Property 'thesis.serviceDeskController.protocol' is not set");
        }
        // The protocol is lower-cased before it goes into the session properties.
        properties.put("mail.store.protocol", protocol.toLowerCase());
        String additionalProperties = serviceDeskControllerConfig.getAdditional();
        if (StringUtils.isNotEmpty(additionalProperties)) {
            // Extra settings are parsed as Java properties text and loaded after
            // mail.store.protocol, so they can override it.
            properties.load(new StringReader(additionalProperties));
        }
        Session emailSession = Session.getInstance(properties);
        if (serviceDeskControllerConfig.getDebugMode())
            emailSession.setDebug(true);
        Store emailStore = emailSession.getStore();
        emailStore.connect(mailHost, Integer.valueOf(serviceDeskControllerConfig.getPort()),
                serviceDeskControllerConfig.getUserName(), serviceDeskControllerConfig.getPass());
        connectionWatch.stop();
        // Retrieve inbox folder
        StopWatch messageWatch = new Log4JStopWatch("ServiceDesk : Search unread messages", perfLogger);
        messageWatch.start();
        Folder emailFolder = getFolder(emailStore);
        // READ_WRITE is needed because each processed message gets a flag set on it later.
        emailFolder.open(Folder.READ_WRITE);
        // A second strategy instance is built here from the same config value as the one used for
        // flagging.
        List<Message> unreadMessages = getMessageProcessingStrategy().getUnreadMessages(emailFolder);
        messageWatch.stop();
        return new Context(unreadMessages, emailFolder, emailStore);
    }

    /**
     * Only the folder named "Inbox" is read; a subclass can override this to read another folder.
     */
    protected Folder getFolder(Store emailStore) throws MessagingException {
        return emailStore.getFolder("Inbox");
    }


    /**
     * Builds, persists and optionally starts one task from a message. Attachments, roles and task
     * are persisted in one transaction; workflow start happens after commitRetaining so the task
     * is already stored.
     */
    protected void createTask(Message message, TaskPattern taskPattern, boolean startProcess)
            throws IOException, MessagingException, FileStorageException, StartProcessException {
        MessageInfo messageInfo = MessageInfo.parse(message);

        // A null or whitespace-only subject is replaced by the localized "noSubject" text before
        // it goes into the task name.
        if (StringUtils.isEmpty(StringUtils.trim(messageInfo.subject))) {
            messageInfo.subject = getMessage("noSubject");
        }
        Task task = createTaskFromPattern(taskPattern, messageInfo);

        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            em.persist(task);

            // Falls back from the sender to the pattern's initiator role and may return null, in
            // which case the initiator role is kept with no user.
            User initiator = getInitiator(messageInfo, taskPattern);
            assignInitiator(task, initiator);
            // Only attachments already on the cloned task are persisted here; attachments created
            // from the message are added to the list later and persisted through contentEntities.
            for (CardAttachment attachment : task.getAttachments()) {
                em.persist(attachment);
            }
            // Must run before the size check below, because it installs the fresh
            // exceedFileSizeInfo builder that get() reads there.
            List<Entity> contentEntities = processContent(messageInfo, task, initiator);

            for (Entity entity : contentEntities) {
                em.persist(entity);
            }

            // If any part was dropped for size, the notices go above the description, one per
            // line.
            if (exceedFileSizeInfo.get().length() != 0) {
                task.setFullDescr(exceedFileSizeInfo.get().toString() + "\n" + task.getFullDescr());
            }
            // 4 is the permission id copied from the pattern
            cardSecurityAPI.copyPermits(taskPattern,
                    task,
                    Collections.singletonList(4),
                    CardSecurityService.CopyPermitsMode.TEMPLATE_TO_CARD,
                    true);

            // With several executors and the MANY_TASKS start type, a task group is built and a
            // process is started per child task; otherwise one process is started for this task.
            if (startProcess) {
                if (task.hasSeveralExecutors() && task.getStartTaskType() == StartTaskType.MANY_TASKS) {
                    TaskGroup taskGroup = createTaskGroupByExecutors(task);

                    // Commits the task and its related entities while keeping the transaction
                    // open, so the processes are started on stored data.
                    tx.commitRetaining();

                    for (TaskGroupTask tgt : taskGroup.getTaskGroupTasks()) {
                        Task currentTask = tgt.getTask();
                        try {
                            taskWorker.startTaskProcess(currentTask);
                        } catch (StartProcessException startProcessException) {
                            log.warn("Failed to start process in task "
                                    + currentTask.getTaskName() + " . Cause : " + startProcessException.getMessage());
                            // A failed child start is logged and the child is reset to New; no
                            // email is sent in this branch.
                            currentTask.setState(TaskState.New.getId());

                            persistence.getEntityManager().merge(currentTask);
                        }
                    }
                } else {
                    // Same commit-then-start order as the group branch.
                    tx.commitRetaining();

                    try {
                        taskWorker.startTaskProcess(task);
                    } catch (StartProcessException startProcessException) {
                        log.warn("Failed to start process in task "
                                + task.getTaskName() + " . Cause : " + startProcessException.getMessage());
                        task.setState(TaskState.New.getId());
                        persistence.getEntityManager().merge(task);
                        // Reports a start failure with startProcessError true, which picks the
                        // start-process script and needs the task for its description and link.
                        notifyByEmail(message, startProcessException, task, true);
                    }

                }
            } else {
                // Without an immediate start the task is left in the New state.
                task.setState(TaskState.New.getId());
            }
            tx.commit();
        } finally {
            // Ends the transaction on every path, including when a step above throws before
            // commit.
            tx.end();
        }
    }

    /**
     * Prepares the unsaved task: it takes the object returned by cloneTask, guarantees a non-null
     * attachment list, sets name and timestamps, copies category attributes and sets the session
     * user as creator.
     */
    protected Task createTaskFromPattern(TaskPattern taskPattern, MessageInfo messageInfo) {
        Task task = taskWorker.cloneTask(taskPattern);
        if (task.getAttachments() == null) {
            task.setAttachments(new ArrayList<CardAttachment>());
        }

        // Uses the parsed sent date when present, otherwise the current time in the same
        // dd.MM.yyyy format.
        String dateStringForTaskName = messageInfo.sentDate == null ?
                new SimpleDateFormat(DATE_FORMAT).format(timeSource.currentTimestamp()) : messageInfo.sentDate;
        task.setTaskName(messages.formatMessage(getClass(), "emailSubject",
                messageInfo.subject, dateStringForTaskName));
        task.setCreateDateTime(timeSource.currentTimestamp());
        copyCategoryAttributeAPI.copyAttributes(taskPattern, task);

        // The session user here is the one opened by authentication.begin in scheduledMailCheck.
        User sessionUser = userSessionSource.getUserSession().getUser();
        task.setCreator(sessionUser);
        task.setSubstitutedCreator(sessionUser);

        return task;
    }

    /**
     * Children are created from the task's own roles; the false flag is passed unchanged to
     * createTaskGroupByExecutors' delegate.
     */
    protected TaskGroup createTaskGroupByExecutors(Task task) {
        return taskWorker.createTaskGroupWithTasks(task, task.getRoles(), false);
    }

    /**
     * Builds a text file with a header block (from, to, optional copy, subject) followed by the
     * body, sets the task description from the body and returns the file entities to persist.
     */
    protected List<Entity> processText(MessageInfo messageInfo, Task task, User user, String text) {
        try {
            StringBuilder st = new StringBuilder(getMessage("mail.from"))
                    .append("\r\n")
                    .append(messageInfo.emailFrom).append("\r\n")
                    .append("\r\n")
                    .append(getMessage("mail.to"))
                    .append("\r\n")
                    .append(messageInfo.emailTo)
                    .append("\r\n");
            if (StringUtils.isNotBlank(messageInfo.emailCopy)) {
                st.append(getMessage("mail.copy"))
                        .append("\r\n")
                        .append(messageInfo.emailCopy)
                        .append("\r\n");
            }
            st.append(getMessage("mail.subject")).append(" ").append(messageInfo.subject).append("\r\n").append("\r\n")
                    .append(getMessage("mail.content")).append("\r\n");

            String textWithHeader = st.toString() + text;
            String headers = messageInfo.emailFrom;

            // A body containing "<div", "<span", "<img" or "href" anywhere counts as HTML.
            if (checkHTML(text)) {
                task.setFullDescr(getMessage("htmlTaskDescription"));
                // Every CRLF in the header block and in the body is turned into <br> so the line
                // breaks show in the .html file; the description becomes a fixed localized notice.
                textWithHeader = StringUtils.replace(textWithHeader, "\r\n", "<br>");
                return createTextAttachment(task, user, taskDescriptionFileName,
                        taskDescriptionFileName + ".html", textWithHeader);
            } else {
                // Example: a 1999-character body becomes the full trimmed description; a
                // 2000-character body gives its first 200 characters followed by the
                // "detailTaskDescription" text.
                if (text.length() < MAX_MESSAGE_TEXT_LENGTH) {
                    task.setFullDescr(StringUtils.trim(text));
                } else {
                    task.setFullDescr(StringUtils.substring(text, 0, MESSAGE_SUBSTRING_LENGTH) +
                            getMessage("detailTaskDescription"));
                }
                return createTextAttachment(task, user, taskDescriptionFileName,
                        taskDescriptionFileName + ".txt", textWithHeader);
            }
        } catch (FileStorageException e) {
            // Wrapped unchecked so callers see the storage error as a runtime exception.
            throw new RuntimeException(e);
        }

    }


    /**
     * Resets the per-message thread-local state and dispatches the message content: a String body
     * goes through processText, anything else is treated as a Multipart.
     */
    protected List<Entity> processContent(MessageInfo messageInfo, Task task, User user)
            throws FileStorageException, IOException, MessagingException {
        // variable need to take first string data in message - used for task description
        needSetDescription.set(true);
        exceedFileSizeInfo.set(new StringBuilder());
        // check message type, we need parse from message all data by priorities:
        //    - String object - if message consist from plain mail content, mark it in task description
        //    - Multipart object - include into task attachments items
        //    - InputStream object - it's file, add inputStream to file and set fileName as description item
        //        if description not filled before
        //    all message components save as attachments to task
        List<Entity> entities = new ArrayList<>();
        // Content that is neither a String nor a Multipart fails the cast in the else branch.
        if (messageInfo.content instanceof String) {
            String text = (String) messageInfo.content;
            entities.addAll(processText(messageInfo, task, user, text));
        } else {
            // The cast relies on JavaMail returning a Multipart for multipart messages.
            Multipart multipart = (Multipart) messageInfo.content;
            entities.addAll(traverseMultiPart(task, user, multipart, messageInfo));
        }
        return entities;
    }

    /**
     * Walks the parts in order, recursing into nested multiparts, and turns each part into file
     * entities. The recursion shares needSetDescription, so the first String part in depth-first
     * order becomes the description.
     */
    protected List<Entity> traverseMultiPart(Task task, User user,
                                             Multipart multipart, MessageInfo messageInfo)
            throws MessagingException, IOException, FileStorageException {
        List<Entity> entities = new ArrayList<>();
        for (int i = 0; i < multipart.getCount(); i++) {
            BodyPart bodyPart = multipart.getBodyPart(i);
            Object content = getContentFromBodyPart(bodyPart);
            // An attached message is written out as raw MIME bytes and then stored like any other
            // stream part.
            if (content instanceof MimeMessage) {
                ByteArrayOutputStream mimeContent = new ByteArrayOutputStream();
                ((MimeMessage) content).writeTo(mimeContent);
                content = new ByteArrayInputStream(mimeContent.toByteArray());
            }
            if (content instanceof String) {
                String text = (String) content;
                // Later String parts are kept only when their content type carries a file name
                // ("name="); unnamed ones are dropped.
                if (needSetDescription.get()) {
                    entities.addAll(processText(messageInfo, task, user, text));
                    needSetDescription.set(false);
                } else {
                    // Example: a part declaring charset=utf-8 with no charset in its text gives
                    // from and to both utf-8, so decodeText returns it unchanged.
                    if (bodyPart.getContentType().contains("name=")) {
                        String fileName = safeDecodeMimeFileName(bodyPart.getFileName());
                        String contentType = bodyPart.getContentType();
                        Matcher contentTypeEncodingMatcher = charsetPattern.matcher(contentType);
                        String encoding = contentTypeEncodingMatcher.find() ?
                                contentTypeEncodingMatcher.group(1) : US_ASCII;
                        // A part declared as US-ASCII, or with no charset, is re-read from cp1252
                        // into cp1251; any other declared charset is used for both sides.
                        String fromEncoding = US_ASCII.equalsIgnoreCase(encoding) ? CP1252 : encoding;
                        String toEncoding = US_ASCII.equalsIgnoreCase(encoding) ? CP1251 : encoding;
                        // if charset defined in text - use it as final
                        Matcher innerTextEncodingMatcher = charsetPattern.matcher(text);
                        // A charset written inside the text itself replaces the target charset
                        // only; the source charset stays as derived from the content type.
                        if (innerTextEncodingMatcher.find()) {
                            toEncoding = innerTextEncodingMatcher.group(1);
                        }
                        entities.addAll(createTextAttachment(task, user, getFileName(fileName),
                                fileName, decodeText(text, fromEncoding, toEncoding)));
                    }
                }
            } else if (content instanceof InputStream) {
                // Only a base64-decoded stream gets its file name MIME-decoded; other streams keep
                // the raw header value.
                String fileName = bodyPart.getFileName();
                if (content instanceof BASE64DecoderStream) {
                    fileName = safeDecodeMimeFileName(fileName);
                }
                entities.addAll(createMultiPartAttachment(task, user,
                        getFileName(fileName), fileName, (InputStream) content));
            } else if (content instanceof RenderedImage) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                String fileName = safeDecodeMimeFileName(bodyPart.getFileName());
                if (StringUtils.isBlank(fileName)) {
                    // A nameless image gets a random UUID name with a .png extension.
                    fileName = UuidProvider.createUuid().toString() + ".png";
                }
                String imgFormat = "png";
                // The output format is jpg only for these suffixes, compared case-sensitively;
                // every other name is written as png.
                for (String jpgFormat : Arrays.asList(".jpg", ".jfif", ".jpe", ".jpeg")) {
                    if (fileName.endsWith(jpgFormat)) {
                        imgFormat = "jpg";
                        break;
                    }
                }
                ImageIO.write((RenderedImage) content, imgFormat, os);
                InputStream fis = new ByteArrayInputStream(os.toByteArray());
                entities.addAll(createMultiPartAttachment(task, user,
                        getFileName(fileName), fileName, fis));
            } else if (content instanceof Multipart) {
                // Nested multiparts add their entities to the same list, so the result keeps part
                // order.
                entities.addAll(traverseMultiPart(task, user, (Multipart) content, messageInfo));
            }

        }
        return entities;
    }

    /**
     * Images are returned as raw streams so their bytes are stored unchanged instead of being
     * decoded; other parts use getContent, with a raw stream when that returns null.
     */
    protected Object getContentFromBodyPart(BodyPart bodyPart) throws IOException, MessagingException {
        if (bodyPart.isMimeType("image/*")) {
            return bodyPart.getInputStream();
        }
        Object content = bodyPart.getContent();

        // if content is null, read the part as a raw stream so it is saved as a file
        if (content == null) {
            content = bodyPart.getInputStream();
        }
        return content;
    }

    protected List<? extends Entity> createMultiPartAttachment(Task task, User user, String name,
                                                               String fileName, InputStream stream)
            throws FileStorageException {
        // Stores a stream part as a file. The stream is saved before its size is known, so the
        // size check afterwards deletes the stored file when it is too large.
        FileDescriptor fileDescriptor = metadata.create(FileDescriptor.class);
        fileDescriptor.setName(fileName);
        // Names without a dot get ".unknown" as extension; otherwise the text after the last dot
        // is used.
        fileDescriptor.setExtension(
                getFileExtension(fileName).isEmpty() ? ".unknown" : getFileExtension(fileName));
        fileDescriptor.setCreateDate(timeSource.currentTimestamp());
        // The size returned by saveStream is the only size check for stream parts.
        long size = fileStorageAPI.saveStream(fileDescriptor, stream);
        // The limit is configured in megabytes and shifted left by 20 to get bytes, e.g. 5 << 20 =
        // 5242880.
        if (size > serviceDeskControllerConfig.getMaxUploadFileSizeMb() << 20) {
            exceedFileSizeInfo.get().append(
                    messages.formatMessage(getClass(), "serviceDesk.exceedFileSize", fileName)).append("\n");
            fileStorageAPI.removeFile(fileDescriptor);
            return Collections.emptyList();
        }
        fileDescriptor.setSize(size);

        ThesisCardAttachment thesisCardAttachment = metadata.create(ThesisCardAttachment.class);
        thesisCardAttachment.setFile(fileDescriptor);
        thesisCardAttachment.setCard(task);
        thesisCardAttachment.setAttachType(attachmentWorker.getDefaultAttachmentType());
        thesisCardAttachment.setName(name);
        if (user != null)
            thesisCardAttachment.setSubstitutedCreator(user);
        task.getAttachments().add(thesisCardAttachment);

        return Arrays.asList(fileDescriptor, thesisCardAttachment);
    }

    /**
     * Stores a text as a file and links it to the task. The size limit is checked on the encoded
     * bytes before anything is saved, so an oversized text leaves no file behind.
     */
    protected List<Entity> createTextAttachment(Task task, User user, String name,
                                                String fileName, String text) throws FileStorageException {
        // A name without a dot is given ".txt" so the descriptor always has an extension.
        if (!fileName.contains(".")) {
            fileName = fileName + ".txt";
        }
        // getBytes uses the platform default charset, so the stored bytes and the measured size
        // both depend on it.
        byte[] bytes = text.getBytes();
        if (bytes.length > serviceDeskControllerConfig.getMaxUploadFileSizeMb() << 20) {
            exceedFileSizeInfo.get().append(
                    messages.formatMessage(getClass(), "serviceDesk.exceedFileSize", fileName)).append("\n");
            return Collections.emptyList();
        }

        FileDescriptor fileDescriptor = metadata.create(FileDescriptor.class);
        fileDescriptor.setName(fileName);
        fileDescriptor.setExtension(getFileExtension(fileName));
        fileDescriptor.setCreateDate(timeSource.currentTimestamp());
        fileDescriptor.setSize((long) bytes.length);
        fileStorageAPI.saveFile(fileDescriptor, bytes);

        ThesisCardAttachment thesisCardAttachment = metadata.create(ThesisCardAttachment.class);
        thesisCardAttachment.setFile(fileDescriptor);
        thesisCardAttachment.setCard(task);
        thesisCardAttachment.setAttachType(attachmentWorker.getDefaultAttachmentType());
        thesisCardAttachment.setName(name);
        if (user != null)
            thesisCardAttachment.setSubstitutedCreator(user);
        task.getAttachments().add(thesisCardAttachment);

        return Arrays.asList(fileDescriptor, thesisCardAttachment);
    }

    /**
     * Emails the configured support address about a failed message. Subject and sender are read
     * again from the message; if reading fails they stay null and the report is still sent.
     */
    protected void notifyByEmail(Message message, Exception e, Task task, boolean startProcessError) {
        String subject = null;
        String fromEmail = null;
        try {
            subject = message.getSubject();
            if (StringUtils.isEmpty(StringUtils.trim(subject))) {
                subject = getMessage("noSubject");
            }

            Address[] from = message.getFrom();
            // Only the first From address is used.
            fromEmail = from == null ? null : ((InternetAddress) from[0]).getAddress();
        } catch (MessagingException me) {
            log.error("Failed to extract email sender and subject during error report generation");
        }
        Date currentTimestamp = timeSource.currentTimestamp();

        Binding binding = new Binding();
        String supportEmail = serviceDeskControllerConfig.getErrorNotificationEmail();
        // Nothing is built or sent when no support address is configured.
        if (StringUtils.isNotBlank(supportEmail)) {
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            // The start-process report needs a non-null task for its description and link; the
            // creation report carries the mailbox address, subject and sender instead.
            if (startProcessError) {
                binding.setVariable("lang", null);
                binding.setVariable("organization", licensedTo);
                binding.setVariable("date", dateTimeFormat.format(currentTimestamp));
                binding.setVariable("stackTrace", ExceptionUtils.getStackTrace(e));
                binding.setVariable("taskDescription", task.getDescription());
                binding.setVariable("link", makeLink(task));
            } else {
                binding.setVariable("lang", null);
                binding.setVariable("organization", licensedTo);
                binding.setVariable("serviceEmail", serviceDeskControllerConfig.getEmailAddress());
                binding.setVariable("emailSubject", subject);
                binding.setVariable("emailSender", fromEmail);
                binding.setVariable("date", dateTimeFormat.format(currentTimestamp));
                binding.setVariable("stackTrace", ExceptionUtils.getStackTrace(e));
            }
            // The script result is expected to be a map with "subject" and "body" entries, which
            // become the outgoing email.
            Map<String, Object> result = (Map) scripting.runGroovyScript(startProcessError ?
                    adminStartProcessNotificationScriptPath : adminTaskCreateNotificationScriptPath, binding);
            try {
                emailerAPI.sendEmail(new EmailInfo(supportEmail,
                        (String) result.get("subject"),
                        (String) result.get("body")));
            } catch (EmailException ex) {
                log.error(ExceptionUtils.getStackTrace(ex));
            }
        }

    }

    /**
     * Looks up an active user with the given email who holds the role named "task_initiator". Zero
     * or several matches both give null with a warning, so ambiguous senders are not chosen.
     */
    protected User findUserByEmail(String email) {
        EntityManager em = persistence.getEntityManager();
        List<User> users = em.createQuery("select u from sec$User u join u.userRoles r " +
                "   where u.email = ?1" +
                "    and u.active = true" +
                "    and r.role.name = ?2")
                .setParameter(1, email)
                .setParameter(2, "task_initiator").getResultList();
        if (users.isEmpty()) {
            log.warn(String.format("User with email '%s' not found in Tezis", email));
            return null;
        } else if (users.size() > 1) {
            log.warn(String.format("Found several users with email '%s'. Expected a single one.", email));
            return null;
        } else {
            return users.get(0);
        }
    }


    /**
     * Sender lookup comes first; the pattern's initiator role is the fallback.
     */
    protected User getInitiator(MessageInfo messageInfo, TaskPattern taskPattern) {
        User initiator = findInitiator(messageInfo);
        if (initiator == null) {
            initiator = findInitiator(taskPattern);
        }
        return initiator;
    }

    protected User findInitiator(MessageInfo messageInfo) {
        return findUserByEmail(messageInfo.getEmailFrom());
    }

    protected User findInitiator(TaskPattern taskPattern) {
        // The pattern is reloaded through the entity manager so its roles are read from the
        // current persistence context.
        taskPattern = persistence.getEntityManager().find(TaskPattern.class, taskPattern.getId());
        for (CardRole cardRole : taskPattern.getRoles()) {
            // Returns the first initiator role whose user is active and in the "task_initiator"
            // role; later matching roles are ignored.
            if ("10-Initiator".equals(cardRole.getCode())) {
                if (cardRole.getUser() != null &&
                        securityTools.isUserInRoleAndActive(cardRole.getUser(), "task_initiator")) {
                    return cardRole.getUser();
                }
            }
        }
        return null;
    }

    /**
     * Sets the given user (possibly null) on each initiator role of the task and persists every
     * role. If the task has no initiator role, one is created from the task process's
     * "10-Initiator" process role.
     */
    protected void assignInitiator(Task task, User user) {
        EntityManager em = persistence.getEntityManager();
        boolean initiatorPresent = false;
        for (CardRole cardRole : task.getRoles()) {
            // Matching uses the process role's code, while findInitiator matches the card role's
            // own code.
            if ("10-Initiator".equals(cardRole.getProcRole().getCode())) {
                cardRole.setUser(user);
                initiatorPresent = true;
            }
            // Every role is persisted here, not only the initiator ones.
            em.persist(cardRole);
        }
        if (!initiatorPresent) {
            CardRole cardRole = metadata.create(CardRole.class);
            ProcRole initiatorPR = em.createQuery("select pr from wf$ProcRole pr " +
                    "   where pr.proc.id = ?1" +
                    "    and pr.code = ?2", ProcRole.class)
                    .setParameter(1, task.getProc().getId())
                    .setParameter(2, "10-Initiator")
                    .getFirstResult();

            // Throws IllegalArgumentException when the task's process has no initiator process
            // role, which fails this message's task creation.
            Preconditions.checkArgument(initiatorPR != null, "Task initiator process role not found");

            cardRole.setProcRole(initiatorPR);
            cardRole.setUser(user);
            cardRole.setCard(task);
            cardRole.setCode(cardRole.getProcRole().getCode());
            task.getRoles().add(cardRole);
            em.persist(cardRole);
        }
    }

    /**
     * Heuristic HTML test by substring; null is treated as not HTML.
     */
    protected boolean checkHTML(String str) {
        return (str != null) && (str.contains("<div") || str.contains("<span") || str.contains("<img") || str.contains("href"));
    }

    /**
     * Text after the last dot, without the dot: "report.tar.gz" gives "gz", "README" gives "".
     */
    protected String getFileExtension(String fileName) {
        String fileExt = "";
        int pointIndex = fileName.lastIndexOf(".");

        if (pointIndex > -1) {
            fileExt = fileName.substring(pointIndex + 1);
        }
        return fileExt;
    }

    /**
     * Text before the last dot: "report.tar.gz" gives "report.tar"; a name without a dot is
     * returned unchanged.
     */
    protected String getFileName(String fileName) {
        int pointIndex = fileName.lastIndexOf(".");

        if (pointIndex > -1) {
            fileName = fileName.substring(0, pointIndex);
        }
        return fileName;
    }

    /**
     * Re-reads text as if its characters had been decoded with the wrong charset: it encodes with
     * encodingFrom and decodes the bytes with encodingTo.
     */
    protected String decodeText(String text, String encodingFrom, String encodingTo) throws UnsupportedEncodingException {
        // No conversion when the source is windows-1251 or both charsets are equal; an unknown
        // charset name throws UnsupportedEncodingException.
        if (WIN1251.equalsIgnoreCase(encodingFrom) || encodingFrom.equalsIgnoreCase(encodingTo)) {
            return text;
        } else {
            return new String(text.getBytes(encodingFrom), encodingTo);
        }
    }


    /**
     * Builds an edit-screen URL from the web app URL, the task's meta-class name and its id, then
     * passes it to urlWorker together with the base URL.
     */
    protected String makeLink(Task task) {
        StringBuilder link = new StringBuilder(globalConfig.getWebAppUrl());
        String itemName = task.getMetaClass().getName();

        link.append("/open?screen=").append(itemName).append(".edit").
                append("&item=").append(itemName).append("-").append(task.getId()).
                append("&params=item:").append(itemName).append("-").append(task.getId());

        // The returned value is whatever urlWorker produces from the base URL and the built link.
        return urlWorker.generateUrlByNumerator(globalConfig.getWebAppUrl(), link.toString());
    }

    /**
     * Decodes MIME encoded-word file names; blank input gives "", and any error logs and returns
     * the name as it was.
     */
    protected String safeDecodeMimeFileName(String fileName) {
        try {
            if (StringUtils.isBlank(fileName)) {
                return "";
            }
            return MimeUtility.decodeText(fileName);
        } catch (Throwable t) {
            log.error("Failed to parse MIME file name : " + fileName);
            return fileName;
        }
    }

    protected String getMessage(String key) {
        return messages.getMessage(getClass(), key);
    }

    /**
     * Holds what one polling pass must close: the fetched messages, the open folder and the
     * connected store.
     */
    public static class Context {
        protected List<Message> unreadMessages;
        protected Folder folder;
        protected Store store;

        public Context(List<Message> unreadMessages, Folder folder, Store store) {
            this.unreadMessages = unreadMessages;
            this.folder = folder;
            this.store = store;
        }
    }

    /**
     * Snapshot of the message fields used to build a task, read once by parse.
     */
    public static class MessageInfo {
        protected String subject;
        protected String sentDate;
        protected String emailFrom;
        protected String emailTo;
        protected String emailCopy;
        protected Object content;

        /**
         * Reads subject, sent date, sender, content and recipients from the message; getContent is
         * called here, so later code works on this content object.
         */
        public static MessageInfo parse(Message message) throws MessagingException, IOException {
            MessageInfo messageInfo = new MessageInfo();
            // The subject is cut to 480 characters; a null subject stays null and createTask
            // replaces it.
            messageInfo.subject = StringUtils.substring(message.getSubject(), 0, 480);
            if (message.getSentDate() != null) {
                messageInfo.sentDate = new SimpleDateFormat(DATE_FORMAT).format(message.getSentDate());
            }

            Address[] from = message.getFrom();
            // Only the first From address is kept; with no From header the sender is null.
            messageInfo.emailFrom = (from == null ? null : ((InternetAddress) from[0]).getAddress());

            messageInfo.content = message.getContent();

            // Recipient lists are joined one per line; a missing list becomes an empty string.
            messageInfo.emailTo = parseAdresses(message.getRecipients(Message.RecipientType.TO));
            messageInfo.emailCopy = parseAdresses(message.getRecipients(Message.RecipientType.CC));

            return messageInfo;
        }

        /**
         * Joins the addresses' string forms with CRLF.
         */
        protected static String parseAdresses(Address[] addresses) {
            if (addresses == null) return "";
            return StringUtils.join(addresses, "\r\n");
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getSentDate() {
            return sentDate;
        }

        public void setSentDate(String sentDate) {
            this.sentDate = sentDate;
        }

        public String getEmailFrom() {
            return emailFrom;
        }

        public void setEmailFrom(String emailFrom) {
            this.emailFrom = emailFrom;
        }

        public String getEmailTo() {
            return emailTo;
        }

        public void setEmailTo(String emailTo) {
            this.emailTo = emailTo;
        }

        public String getEmailCopy() {
            return emailCopy;
        }

        public void setEmailCopy(String emailCopy) {
            this.emailCopy = emailCopy;
        }

        public Object getContent() {
            return content;
        }

        public void setContent(Object content) {
            this.content = content;
        }
    }


    /**
     * Defines how messages are selected and marked; getId returns the same number as the
     * messageProcessingMode setting that selects the strategy.
     */
    public static interface MessageProcessingStrategy {
        public int getId();

        public boolean expungeFolderOnClose();

        public Flags.Flag getMarkFlag();

        public List<Message> getUnreadMessages(Folder emailFolder) throws MessagingException;
    }

    /**
     * Keeps messages in the mailbox: only unseen ones are fetched and each processed one is
     * flagged SEEN.
     */
    public static class MarkAsSeenStrategy implements  MessageProcessingStrategy {
        @Override
        public int getId() {
            return 2;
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
        public List<Message> getUnreadMessages(Folder emailFolder) throws MessagingException {
             // Searches for messages whose SEEN flag is not set.
             return Arrays.asList(emailFolder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false)));
        }
    }

    /**
     * Fetches every message in the folder, flags each processed one DELETED and expunges on close,
     * so the mailbox is emptied each pass.
     */
    public static class MarkAsDeletedStrategy implements MessageProcessingStrategy {
        @Override
        public int getId() {
            return 1;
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
        public List<Message> getUnreadMessages(Folder emailFolder) throws MessagingException {
            // All messages are returned, read or not, since processed ones are removed when the
            // folder closes.
            return Arrays.asList(emailFolder.getMessages());
        }
    }
}
