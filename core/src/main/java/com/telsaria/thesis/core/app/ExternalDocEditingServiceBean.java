/*
 * Manages online co-editing of card attachments through an external document server. Session,
 * file-revision and connection records live in the database, and commands go to the server's
 * command endpoint as JSON over HTTP. A session starts with an initial revision that points at the
 * attachment's own file. Later revisions download the edited file from a URL into file storage and
 * replace the session's revision. Connections move from REQUESTED to OPENED to CLOSED, and
 * sessions move from ACTIVE to COMPLETED or CANCELED. To end a card's sessions, users are dropped
 * on the server first; each session is then canceled if it has no edited revision, or turned into
 * a new attachment version and completed.
 */
package com.telsaria.thesis.core.app;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.dbms.ThesisDbmsHelper;
import com.telsaria.thesis.core.config.OnlyOfficeConfig;
import com.telsaria.thesis.core.entity.ExternalDocEditingConnection;
import com.telsaria.thesis.core.entity.ExternalDocEditingFileRevision;
import com.telsaria.thesis.core.entity.ExternalDocEditingSession;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.enums.EdeConnectionState;
import com.telsaria.thesis.core.enums.EdeSessionState;
import com.telsaria.thesis.core.enums.EdeSessionType;
import com.telsaria.thesis.core.global.UuidUtils;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The bean keeps no mutable state of its own beyond the injected collaborators and the logger, so
 * calls share only the database, file storage and the document server.
 */
@Service("thesis_ExternalDocEditingService")
public class ExternalDocEditingServiceBean implements ExternalDocEditingService {

    /**
     * Content type and Accept header for the JSON body that sendCommandRequest posts to the
     * command endpoint.
     */
    protected static final String JSON_CONTENT_TYPE = "application/json; charset=UTF-8";
    protected static final String JSON_ACCEPT_HEADER = "application/json";
    protected static final String BEARER_TOKEN_PREFIX = "Bearer";
    /**
     * Built once as "Bearer" followed by one space; sendCommandRequest puts it in front of the
     * signed token in the configured header.
     */
    protected static final String BEARER_TOKEN_PREFIX_WITH_SEPARATOR = String.format("%s ", BEARER_TOKEN_PREFIX);
    /**
     * Used as both the connect and the read timeout, so one command request can block for about 5
     * s connecting plus 5 s waiting for data.
     */
    protected static final int COMMAND_REQUEST_DEFAULT_TIMEOUT_MS = 5000;
    /**
     * Command name placed in the request's c field so that the server disconnects the listed users
     * from a document key.
     */
    protected static final String COMMAND_REQUEST_DROP_ACTION = "drop";

    /**
     * Messages reach this logger only through the logError methods, which add a common prefix.
     */
    private Log log = LogFactory.getLog("thesis_ExternalDocEditingService");

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected FileStorageAPI fileStorageAPI;

    @Inject
    protected Configuration configuration;

    /**
     * Ends every ACTIVE session on the card's attachments and returns the attachment versions
     * created from edited revisions, in session order. Sessions still on their initial revision
     * add nothing to the list. Users are dropped on the server before each session is reloaded; a
     * failure in that step leaves the whole call as a RuntimeException before commit.
     */
    @Override
    public List<ThesisCardAttachment> cancelAllSessionsByCard(Card card, boolean markSessionAttachmentMainIfNeeded) {
        Transaction tx = persistence.getTransaction();
        List<ThesisCardAttachment> result = new ArrayList<>();
        try {
            // The "full-info" view is needed because the loop reads each session's file revision
            // and its attachment.
            List<ExternalDocEditingSession> externalDocEditingSessions = getActiveSessions(card, "full-info");
            if (externalDocEditingSessions.size() > 0) {
                for (ExternalDocEditingSession session : externalDocEditingSessions) {
                    try {
                        // Retries the drop up to 10 times, 2 s apart, within an overall limit of
                        // 90 * 10 = 900 s. The tenth attempt also closes the local connection
                        // records.
                        disconnectAllUsersWithWaiting(session, 2, 90 * 10, 10);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                    EntityManager em = persistence.getEntityManager();
                    // Reloaded after the wait so that the revision and attachment read below come
                    // from the database, not from the copy loaded before disconnecting.
                    ExternalDocEditingSession actualSession = em.find(ExternalDocEditingSession.class, session.getId(), "full-info");
                    if (actualSession == null) {
                        throw new IllegalArgumentException(String.format("Online-editing session %s not found after reloading", session.getId()));
                    } else {
                        // An initial revision points at the attachment's own file, so no edited
                        // file was stored for this session; the session is only canceled and no
                        // version is made.
                        if (BooleanUtils.isTrue(actualSession.getExternalDocEditingFileRevision().getInitial())) {
                            cancelSession(actualSession, null, null);
                        } else {
                            // Marks the session's attachment main only when the caller asks for it
                            // and it is not main yet; a null main flag counts as not main.
                            if (markSessionAttachmentMainIfNeeded &&
                                    BooleanUtils.isNotTrue(actualSession.getAttachment().getMain())) {
                                actualSession.getAttachment().setMain(true);
                                em.merge(actualSession.getAttachment());
                            }
                            // The new version is chained after the head of the version group, not
                            // after the session's attachment itself, so versionNum continues from
                            // the head's number.
                            ThesisCardAttachment lastVersion = getLastVersion(actualSession.getAttachment(), "local-with-version");
                            // Persisted right away (autoPersist is true) with the edited
                            // revision's file; the session is completed only after its version
                            // exists.
                            result.add(createNewAttachmentVersion(actualSession.getAttachment().getCard(), lastVersion,
                                    actualSession.getExternalDocEditingFileRevision().getFile(), true));
                            completeSession(actualSession, null, null);
                        }
                    }
                }
            }
            // Committed once, after all sessions, so the new versions and the session states are
            // written together. Drop commands already sent to the server are not undone if a later
            // step throws.
            tx.commit();
        } finally {
            tx.end();
        }
        return result;
    }

    /**
     * Makes the given attachment the only main one among the rows that point at it. It first
     * clears main on every row whose versionOf is this attachment, then sets main on this one.
     * Rows that point elsewhere are not touched, so if the argument is not a group head, its
     * siblings keep their main flags.
     */
    public void makeLastAttachmentVersionMain(ThesisCardAttachment attachment) {
        Transaction tx = persistence.getTransaction();

        try {
            // Bulk JPQL updates do not change entities already loaded in memory, so callers
            // holding these attachments see the old main flags until they reload.
            persistence.getEntityManager().createQuery(
                    "update ts$CardAttachment a set a.main = :main where a.versionOf.id = :attachmentId")
                    .setParameter("main", false)
                    .setParameter("attachmentId", attachment.getId())
                    .executeUpdate();
            persistence.getEntityManager().createQuery(
                    "update ts$CardAttachment a set a.main = :main where a.id = :attachmentId")
                    .setParameter("main", true)
                    .setParameter("attachmentId", attachment.getId())
                    .executeUpdate();

            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Applies the single-attachment form to each element in turn; an exception from any element
     * leaves the method before commit.
     */
    public void makeLastAttachmentVersionMain(Collection<ThesisCardAttachment> attachments) {
        Transaction tx = persistence.getTransaction();
        try {
            for (ThesisCardAttachment attachment : attachments) {
                makeLastAttachmentVersionMain(attachment);
            }

            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Creates the version after lastAttachmentVersion. It copies name, comment, type, sign and
     * card, sets the given file, and sets versionNum to the old number plus one, so a head at 3
     * gives 4. The new attachment becomes the head: every row that pointed at the old head, and
     * the old head itself, now points at it and has sign cleared. No transaction is opened here,
     * and without autoPersist only the in-memory objects change.
     */
    protected ThesisCardAttachment createNewAttachmentVersion(Card card,
                                                              ThesisCardAttachment lastAttachmentVersion,
                                                              FileDescriptor fileDescriptor,
                                                              boolean autoPersist) {
        EntityManager em = persistence.getEntityManager();

        ThesisCardAttachment newAttachment = metadata.create(ThesisCardAttachment.class);
        newAttachment.setName(lastAttachmentVersion.getName());
        newAttachment.setComment(lastAttachmentVersion.getComment());
        newAttachment.setAttachType(lastAttachmentVersion.getAttachType());
        newAttachment.setFile(fileDescriptor);
        newAttachment.setSign(lastAttachmentVersion.getSign());
        newAttachment.setCard(card);
        newAttachment.setVersionNum(lastAttachmentVersion.getVersionNum() + 1);

        if (autoPersist) {
            em.persist(newAttachment);
        }

        // Scans the card's loaded attachment collection, so the card must have its attachments
        // fetched. Each matching row must be a ThesisCardAttachment, or the cast below throws
        // ClassCastException.
        for (CardAttachment attachment : card.getAttachments()) {
            if (attachment.getVersionOf() != null && attachment.getVersionOf().equals(lastAttachmentVersion)) {
                attachment.setVersionOf(newAttachment);
                ((ThesisCardAttachment) attachment).setSign(false);
                if (autoPersist) {
                    em.persist(attachment);
                }
            }
        }

        // The old head now points at the new head, so getLastVersion on any row of the group
        // returns the new attachment.
        lastAttachmentVersion.setVersionOf(newAttachment);
        lastAttachmentVersion.setSign(false);
        if (autoPersist) {
            em.persist(lastAttachmentVersion);
        }

        return newAttachment;
    }

    /**
     * Repeats the drop until the session has no OPENED connection or maxAttemps tries are used,
     * sleeping delayS seconds after each try, all within timeoutS seconds. With maxAttemps 10,
     * attempts 0 to 9 run and only attempt 9 is forced. Failures inside the task reach the caller
     * as ExecutionException, and running out of time as TimeoutException.
     */
    protected void disconnectAllUsersWithWaiting(ExternalDocEditingSession session, int delayS, int timeoutS, int maxAttemps)
            throws InterruptedException, ExecutionException, TimeoutException {
        Boolean result = getAsyncOperationResult(() -> {
            for (int i = 0; i < maxAttemps; i++) {
                // Queried again each round so the loop stops as soon as no OPENED record is left;
                // REQUESTED connections do not keep it going.
                List<ExternalDocEditingConnection> openedConnections = getOpenedConnections(session, "_minimal");
                if (CollectionUtils.isNotEmpty(openedConnections)) {
                    try {
                        // the last attempt also closes the connections locally
                        boolean force = i == maxAttemps - 1;
                        // The session is reloaded each round so that disconnectAllUsers reads its
                        // current file revision when it builds the document key.
                        disconnectAllUsers(find(session.getId(), "full-info"), force);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                    // Sleeps only after a drop was sent; when no connection remains, the loop
                    // breaks without waiting.
                    TimeUnit.SECONDS.sleep(delayS);
                } else {
                    break;
                }
            }

            return true;
        }, timeoutS);
    }

    /**
     * Runs the callable on a new single daemon thread and waits up to timeout seconds for its
     * value. Calling shutdown right after submit lets the task finish but accepts no more work, so
     * the thread ends with the task. Because it is a daemon thread, it does not hold the JVM open.
     * A timeout raises TimeoutException without cancelling the task.
     */
    protected <T> T getAsyncOperationResult(Callable<T> callable, int timeout) throws InterruptedException, ExecutionException, TimeoutException {
        ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = Executors.defaultThreadFactory().newThread(r);
                thread.setDaemon(true);
                return thread;
            }
        });
        Future<T> future = executor.submit(callable);
        executor.shutdown();
        return future.get(timeout, TimeUnit.SECONDS);
    }

    /**
     * Sends one drop command for every distinct user with an OPENED connection. If there is none,
     * it returns false without contacting the server; otherwise it returns whether the server
     * answered with error 0.
     */
    public boolean disconnectAllUsers(ExternalDocEditingSession session, boolean force) throws Exception {
        // The "with-user" view loads each connection's user, which the mapping below needs.
        List<ExternalDocEditingConnection> openedConnections = getOpenedConnections(session, "with-user");
        if (CollectionUtils.isNotEmpty(openedConnections)) {
            List<User> users = openedConnections
                    .stream()
                    .map(connection -> connection.getUser())
                    .distinct()
                    .collect(Collectors.toList());
            // The document key is the current file revision's id in Base64 form, so a session that
            // moves to a new revision is known to the server under a new key.
            String key = UuidUtils.toBase64Str(session.getExternalDocEditingFileRevision().getId());
            return disconnectUsers(session, key, users, force);
        }
        return false;
    }

    /**
     * Single-user form of disconnectUsersByCard.
     */
    @Override
    public boolean disconnectUserByCard(Card card, User user, boolean force) {
        return disconnectUsersByCard(card, Lists.newArrayList(user), force);
    }

    /**
     * Drops the given users from every ACTIVE session of the card. The returned flag is the
     * outcome for the last session processed, and false when the card has no active session. Any
     * failure is rethrown unchecked before commit.
     */
    public boolean disconnectUsersByCard(Card card, List<User> users, boolean force) {
        Transaction tx = persistence.getTransaction();
        boolean result = false;
        try {
            List<ExternalDocEditingSession> externalDocEditingSessions = getActiveSessions(card, "full-info");
            for (ExternalDocEditingSession session : externalDocEditingSessions) {
                try {
                    result = disconnectUsers(session, users, force);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
            tx.commit();
        } finally {
            tx.end();
        }
        return result;
    }

    /**
     * Limits the drop to users who are both in the list and hold an OPENED connection. If no user
     * is in both, no request is sent and false is returned.
     */
    public boolean disconnectUsers(ExternalDocEditingSession session, List<User> users, boolean force) throws Exception {
        List<ExternalDocEditingConnection> openedConnections = getOpenedConnections(session, "with-user");
        if (CollectionUtils.isNotEmpty(openedConnections)) {
            // distinct runs before the filter, so a user with several OPENED connections appears
            // once in the command.
            List<User> usersList = openedConnections
                    .stream()
                    .map(connection -> connection.getUser())
                    .distinct()
                    .filter(u -> users.contains(u))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(usersList)) {
                String key = UuidUtils.toBase64Str(session.getExternalDocEditingFileRevision().getId());
                return disconnectUsers(session, key, usersList, force);
            }
        }
        return false;
    }

    /**
     * Builds the drop command for the given document key, sending user ids as strings. Success
     * means the response's error field equals 0, and the response must carry an error value. Only
     * on success, and only with force, are the users' OPENED and REQUESTED connections closed
     * locally; a failed drop leaves the local records as they were.
     */
    public boolean disconnectUsers(ExternalDocEditingSession session, String key, List<User> users, boolean force) throws Exception {
        CommandRequestBody requestBody = new CommandRequestBody();
        requestBody.c = COMMAND_REQUEST_DROP_ACTION;
        requestBody.key = key;
        requestBody.users = users
                .stream()
                .map(user -> user.getId().toString())
                .collect(Collectors.toList());

        CommandResponseBody responseBody = sendCommandRequest(requestBody);
        boolean success = responseBody.error.equals(0);
        if (success && force) {
            closeAllConnectionsWithUser(session, users);
        }
        return success;
    }

    /**
     * Resolves the command endpoint. An explicitly configured URL wins; if it is blank, the base
     * document server URL plus "/coauthoring/CommandService.ashx" is used. A disabled integration,
     * or no URL at all, is logged and raises IllegalStateException.
     */
    protected String getCommandServUrl() {
        OnlyOfficeConfig onlyOfficeConfig = configuration.getConfig(OnlyOfficeConfig.class);
        if (onlyOfficeConfig.getIntegrationEnable()) {
            String commandServUrl = onlyOfficeConfig.getDocumentServerCommandServiceUrl();
            if (StringUtils.isBlank(commandServUrl)) {
                if (StringUtils.isNotBlank(onlyOfficeConfig.getDocumentServerUrl())) {
                    commandServUrl = String.format("%s/coauthoring/CommandService.ashx", onlyOfficeConfig.getDocumentServerUrl());
                } else {
                    logError("OnlyOffice server url is not found.");
                    throw new IllegalStateException("OnlyOffice server url is not found");
                }
            }
            return commandServUrl;
        } else {
            logError("OnlyOffice integration is not enabled.");
            throw new IllegalStateException("OnlyOffice integration is not enabled");
        }
    }

    /**
     * Posts the command as UTF-8 JSON and parses the JSON reply. When outgoing security is on and
     * a secret key is set, the command fields are also signed as an HS256 JWT and sent as "Bearer
     * <token>" in the configured header. The body's own token field is not filled. Error codes 1
     * to 6 are logged, but the response is returned in every case, so callers judge success from
     * error themselves.
     */
    protected CommandResponseBody sendCommandRequest(CommandRequestBody requestBody) throws Exception {
        String commandServUrl = getCommandServUrl();
        Gson gson = new Gson();
        String bodyString = gson.toJson(requestBody);
        byte[] bodyByte = bodyString.getBytes(StandardCharsets.UTF_8);

        URL url = new URL(commandServUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", JSON_CONTENT_TYPE);
        // Fixed-length streaming is given the byte count of the UTF-8 body rather than its
        // character count, so non-ASCII content is sized correctly.
        connection.setFixedLengthStreamingMode(bodyByte.length);
        connection.setRequestProperty("Accept", JSON_ACCEPT_HEADER);
        connection.setConnectTimeout(COMMAND_REQUEST_DEFAULT_TIMEOUT_MS);
        connection.setReadTimeout(COMMAND_REQUEST_DEFAULT_TIMEOUT_MS);

        OnlyOfficeConfig onlyOfficeConfig = configuration.getConfig(OnlyOfficeConfig.class);
        if (onlyOfficeConfig.getConnectionOutSecured() && StringUtils.isNotEmpty(onlyOfficeConfig.getConnectionOutSecretKey())) {
            // HS256 is a symmetric algorithm, so the server must hold the same secret to verify
            // the token.
            Key hmacKey = new SecretKeySpec(onlyOfficeConfig.getConnectionOutSecretKey().getBytes(),
                    SignatureAlgorithm.HS256.getJcaName());
            String token = Jwts.builder().claim("c", requestBody.c)
                    .claim("key", requestBody.key)
                    .claim("meta", requestBody.meta)
                    .claim("userdata", requestBody.userdata)
                    .claim("users", requestBody.users)
                    .signWith(hmacKey)
                    .compact();
            connection.setRequestProperty(onlyOfficeConfig.getConnectionOutTokenHeaderName(),
                    BEARER_TOKEN_PREFIX_WITH_SEPARATOR + token);
        }

        connection.connect();

        // The body is written and the output stream closed before the reply is read, which
        // completes the request.
        try (OutputStream os = connection.getOutputStream()) {
            os.write(bodyByte);
        }


        String jsonString;
        // The reply is read in full, and the connection is released in the finally block even when
        // reading fails.
        try (InputStream stream = connection.getInputStream()) {
            if (stream == null) {
                logError("Could not get an answer for sended command request");
                throw new Exception("Could not get an answer for sended command request");
            }

            jsonString = streamToString(stream);
        } finally {
            connection.disconnect();
        }

        // Gson maps the reply's error and key fields onto CommandResponseBody and ignores any
        // other fields.
        CommandResponseBody responseBody = gson.fromJson(jsonString, CommandResponseBody.class);
        // Codes other than 1 to 6, including 0 for success, pass through the switch without
        // logging.
        switch (responseBody.error) {
            case 1:
                logError("Document key is missing or no document with such key could be found for sended command request.");
                break;
            case 2:
                logError("Callback url not correct for sended command request.");
                break;
            case 3:
                logError("Internal server error for sended command request.");
                break;
            case 4:
                logError("No changes were applied to the document before the forcesave command was received for sended command request.");
                break;
            case 5:
                logError("Command not correct for sended command request.");
                break;
            case 6:
                logError("Invalid token for sended command request.");
                break;
        }

        return responseBody;
    }

    /**
     * Joins the stream's lines with the line breaks removed; for a JSON reply this changes only
     * whitespace between tokens. The stream is closed by the caller's try-with-resources, not
     * here.
     */
    protected static String streamToString(InputStream stream) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(stream);
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String line = bufferedReader.readLine();
        while (line != null) {
            stringBuilder.append(line);
            line = bufferedReader.readLine();
        }
        return stringBuilder.toString();
    }

    /**
     * Persists a revision record that sessions reference for their current file. init marks a
     * revision that still points at the attachment's original file, and
     * removeOldFileRevisionFileUnsafe never deletes the file of such a revision.
     */
    public ExternalDocEditingFileRevision createFileRevision(FileDescriptor file, boolean init) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            ExternalDocEditingFileRevision externalDocEditingFileRevision = metadata.create(ExternalDocEditingFileRevision.class);
            externalDocEditingFileRevision.setFile(file);
            externalDocEditingFileRevision.setInitial(init);

            em.persist(externalDocEditingFileRevision);

            tx.commit();

            return externalDocEditingFileRevision;
        } finally {
            tx.end();
        }
    }

    /**
     * Returns the URL's filename query parameter, or null when it is absent; a query of
     * ?filename=out.docx gives out.docx.
     */
    protected String extractFilename(URL url) {
        return UriComponentsBuilder.fromUriString(url.toString()).build()
                .getQueryParams().getFirst("filename");
    }

    /**
     * Downloads the file at url into file storage as a new descriptor and wraps it in a
     * non-initial revision. The new name keeps the previous file's base name and takes the
     * downloaded file's extension: contract.doc with filename out.docx gives contract.docx,
     * extension docx. Size is the byte count returned by saveStream.
     */
    public ExternalDocEditingFileRevision createFileRevision(ExternalDocEditingFileRevision prevFileRevision, URL url) throws IOException, FileStorageException {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            FileDescriptor fileDescriptorOld = prevFileRevision.getFile();

            FileDescriptor fileDescriptor = metadata.create(FileDescriptor.class);
            fileDescriptor.setCreateDate(timeSource.currentTimestamp());
            String newExt = FilenameUtils.getExtension(extractFilename(url));
            fileDescriptor.setExtension(newExt);
            String newName = FilenameUtils.removeExtension(fileDescriptorOld.getName()) + '.' + newExt;
            fileDescriptor.setName(newName);
            // The content is saved to storage before the descriptor is persisted, so a failed
            // download throws before any database row is written.
            try (InputStream is = url.openStream()) {
                long size = fileStorageAPI.saveStream(fileDescriptor, is);
                fileDescriptor.setSize(size);
            }

            em.persist(fileDescriptor);

            ExternalDocEditingFileRevision externalDocEditingFileRevision = createFileRevision(fileDescriptor, false);

            tx.commit();

            return externalDocEditingFileRevision;
        } finally {
            tx.end();
        }
    }

    /**
     * Builds a revision for an attachment's file. Normally the stored content is copied into a new
     * descriptor with the same name, size and extension, so later changes to the revision file
     * never touch the attachment's file. With withoutFileCopying, the attachment's own descriptor
     * is reused. Storage failures are logged and rethrown unchecked.
     */
    public ExternalDocEditingFileRevision createFileRevision(CardAttachment attachment, boolean init, boolean withoutFileCopying) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            FileDescriptor attachmentFD = attachment.getFile();

            FileDescriptor fileDescriptor;
            if (!withoutFileCopying) {
                fileDescriptor = metadata.create(FileDescriptor.class);
                fileDescriptor.setName(attachmentFD.getName());
                fileDescriptor.setCreateDate(timeSource.currentTimestamp());
                fileDescriptor.setSize(attachmentFD.getSize());
                fileDescriptor.setExtension(attachmentFD.getExtension());

                try (InputStream attachmentFDis = fileStorageAPI.openStream(attachmentFD)) {
                    fileStorageAPI.saveStream(fileDescriptor, attachmentFDis);
                } catch (IOException | FileStorageException e) {
                    logError(String.format("Create new online-editing session file revision for attachment %s error",
                            attachment.getId()), e);
                    throw new RuntimeException(e);
                }

                em.persist(fileDescriptor);
            } else {
                fileDescriptor = attachmentFD;
            }

            ExternalDocEditingFileRevision externalDocEditingFileRevision = createFileRevision(fileDescriptor, init);

            tx.commit();

            return externalDocEditingFileRevision;
        } finally {
            tx.end();
        }
    }

    /**
     * Replaces the session's revision with a new non-initial one for the given file and deletes
     * the old revision record. After the transaction it can also delete the old revision's stored
     * file. That deletion comes after tx.end, so it runs only if commit did not throw.
     */
    public void updateFileRevision(ExternalDocEditingSession session, FileDescriptor file, boolean removeOldFile) {
        Transaction tx = persistence.getTransaction();
        ExternalDocEditingFileRevision oldFileRevision = session.getExternalDocEditingFileRevision();
        try {
            EntityManager em = persistence.getEntityManager();
            ExternalDocEditingFileRevision newFileRevision = createFileRevision(file, false);
            // merge writes the caller's session object, with its new revision, into the
            // persistence context.
            session.setExternalDocEditingFileRevision(newFileRevision);
            em.merge(session);
            // Only this overload removes the old revision record; the URL-based overloads below
            // keep it.
            em.remove(oldFileRevision);

            tx.commit();
        } finally {
            tx.end();
        }
        if (removeOldFile) {
            removeOldFileRevisionFileUnsafe(oldFileRevision);
        }
    }

    /**
     * Downloads the edited file from url into a new revision based on the current one, points the
     * session at it and commits. The old revision record stays; its file is removed afterwards
     * only when requested and only if the old revision is not initial.
     */
    public void updateFileRevision(ExternalDocEditingSession session, URL url, boolean removeOldFile) throws IOException, FileStorageException {
        Transaction tx = persistence.getTransaction();
        ExternalDocEditingFileRevision oldFileRevision = session.getExternalDocEditingFileRevision();
        try {
            EntityManager em = persistence.getEntityManager();
            ExternalDocEditingFileRevision newFileRevision = createFileRevision(session.getExternalDocEditingFileRevision(), url);
            session.setExternalDocEditingFileRevision(newFileRevision);
            em.merge(session);

            tx.commit();
        } finally {
            tx.end();
        }
        if (removeOldFile) {
            removeOldFileRevisionFileUnsafe(oldFileRevision);
        }
    }

    /**
     * Same as the session overload, but first reloads the session by id with "full-info", so only
     * an id is needed. A missing session raises IllegalArgumentException and skips file removal.
     */
    public void updateFileRevision(UUID sessionId, URL url, boolean removeOldFile) throws IOException, FileStorageException {
        Transaction tx = persistence.getTransaction();
        ExternalDocEditingFileRevision oldFileRevision;
        try {
            EntityManager em = persistence.getEntityManager();
            ExternalDocEditingSession session = em.find(ExternalDocEditingSession.class, sessionId, "full-info");
            if (session != null) {
                // Assigned only on this branch; the else branch always throws, which is what lets
                // the code after finally read oldFileRevision.
                oldFileRevision = session.getExternalDocEditingFileRevision();
                ExternalDocEditingFileRevision newFileRevision = createFileRevision(session.getExternalDocEditingFileRevision(), url);
                session.setExternalDocEditingFileRevision(newFileRevision);
                em.merge(session);

                tx.commit();
            } else {
                throw new IllegalArgumentException(String.format("Online-editing session %s not found", sessionId));
            }
        } finally {
            tx.end();
        }
        if (removeOldFile) {
            removeOldFileRevisionFileUnsafe(oldFileRevision);
        }
    }

    /**
     * Deletes the revision's stored file only when the revision is present and its initial flag is
     * explicitly false. A null flag also skips deletion, so the attachment's original file, shared
     * with an initial revision, is kept. Storage errors are only logged, so callers carry on after
     * their commit.
     */
    protected void removeOldFileRevisionFileUnsafe(@Nullable ExternalDocEditingFileRevision oldFileRevision) {
        try {
            if (oldFileRevision != null && BooleanUtils.isFalse(oldFileRevision.getInitial())) {
                fileStorageAPI.removeFile(oldFileRevision.getFile());
            }
        } catch (FileStorageException e) {
            logError(e.getMessage(), e);
        }
    }

    /**
     * Opens an ACTIVE session whose initial revision reuses the attachment's own file without
     * copying it; the protected overload performs the duplicate check.
     */
    public ExternalDocEditingSession createNewSession(ThesisCardAttachment attachment, User initiator,
                                                      User substitutedInitiator, EdeSessionType type) {
        Transaction tx = persistence.getTransaction();
        try {
            // init true marks the revision so that its file, which is the attachment's file, is
            // not removed when the session later moves to a new revision.
            ExternalDocEditingFileRevision externalDocEditingFileRevision =
                    createFileRevision(attachment, true, true);

            ExternalDocEditingSession session = createNewSession(attachment, externalDocEditingFileRevision, initiator, substitutedInitiator, type);
            tx.commit();
            return session;
        } finally {
            tx.end();
        }
    }

    /**
     * Refuses to create a second ACTIVE session for the same attachment, logging and throwing
     * IllegalStateException. Otherwise it persists a new ACTIVE session linked to the given
     * revision, type and initiators.
     */
    protected ExternalDocEditingSession createNewSession(ThesisCardAttachment attachment,
                                                         ExternalDocEditingFileRevision externalDocEditingFileRevision,
                                                         User initiator, User substitutedInitiator, EdeSessionType type) {
        Transaction tx = persistence.getTransaction();
        try {
            if (isActiveSessionExists(attachment)) {
                logError(String.format("Unable to create online-editing session. Active session for attachment %s already exists.", attachment.getId()));
                throw new IllegalStateException("Active session for attachment already exists");
            } else {
                EntityManager em = persistence.getEntityManager();

                ExternalDocEditingSession newSession = metadata.create(ExternalDocEditingSession.class);
                newSession.setAttachment(attachment);
                newSession.setSessionType(type);
                newSession.setSessionState(EdeSessionState.ACTIVE);
                newSession.setExternalDocEditingFileRevision(externalDocEditingFileRevision);
                newSession.setInitiator(initiator);
                newSession.setSubstitutedInitiator(substitutedInitiator);

                em.persist(newSession);

                tx.commit();
                return newSession;
            }
        } finally {
            tx.end();
        }
    }

    /**
     * Returns null when no session has this id.
     */
    @Nullable
    public ExternalDocEditingSession find(UUID sessionId, String viewName) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            ExternalDocEditingSession result = em.find(ExternalDocEditingSession.class, sessionId, viewName);

            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    /**
     * Returns null when no connection has this id.
     */
    @Nullable
    public ExternalDocEditingConnection findConnection(UUID connectionId, String viewName) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            ExternalDocEditingConnection result = em.find(ExternalDocEditingConnection.class, connectionId, viewName);

            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    /**
     * Returns the attachment's sessions in every state, including completed and canceled ones.
     */
    public List<ExternalDocEditingSession> getSessions(ThesisCardAttachment attachment, String viewName) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            List<ExternalDocEditingSession> sessions = em
                    .createQuery("select s from ts$ExternalDocEditingSession s where s.attachment.id = :attachmentId",
                            ExternalDocEditingSession.class)
                    .setParameter("attachmentId", attachment.getId())
                    .setViewName(viewName)
                    .getResultList();

            tx.commit();
            return sessions;
        } finally {
            tx.end();
        }
    }

    /**
     * Returns the first ACTIVE session found for the attachment, or null; createNewSession refuses
     * to add a second one.
     */
    @Nullable
    public ExternalDocEditingSession getActiveSession(ThesisCardAttachment attachment, String viewName) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            ExternalDocEditingSession session = em
                    .createQuery("select s from ts$ExternalDocEditingSession s " +
                                    "where s.attachment.id = :attachmentId " +
                                    "and s.sessionState = :stateId",
                            ExternalDocEditingSession.class)
                    .setParameter("attachmentId", attachment.getId())
                    .setParameter("stateId", EdeSessionState.ACTIVE.getId())
                    .setViewName(viewName)
                    .getFirstResult();

            tx.commit();
            return session;
        } finally {
            tx.end();
        }
    }

    /**
     * Loads the attachment with the "ede-preview" view; null when it is not found.
     */
    @Nullable
    public ThesisCardAttachment getAttachmentForPreview(UUID id) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            ThesisCardAttachment result = em.find(ThesisCardAttachment.class, id, "ede-preview");

            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    /**
     * Loads a file descriptor by id with the "_local" view; null when it is not found.
     */
    @Nullable
    public FileDescriptor getFileDescForPreview(UUID id) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            FileDescriptor result = em.find(FileDescriptor.class, id, "_local");

            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    /**
     * Returns all sessions of the card's non-deleted attachments, in any state.
     */
    public List<ExternalDocEditingSession> getSessions(Card card, String viewName) {
        return getSessions(card, viewName, null);
    }

    /**
     * Returns only ACTIVE sessions; cancelAllSessionsByCard and disconnectUsersByCard work from
     * this list.
     */
    public List<ExternalDocEditingSession> getActiveSessions(Card card, String viewName) {
        return getSessions(card, viewName, Arrays.asList(EdeSessionState.ACTIVE));
    }

    public boolean isActiveSessionExists(CardAttachment attachment) {
        return isSessionsExists(attachment, Arrays.asList(EdeSessionState.ACTIVE));
    }

    /**
     * Stops at the first attachment with an ACTIVE session; an empty collection gives false.
     */
    public boolean isActiveSessionExists(Collection<? extends CardAttachment> attachments) {
        for (CardAttachment attachment : attachments) {
            if (isSessionsExists(attachment, Arrays.asList(EdeSessionState.ACTIVE))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the main version of the attachment's group, or its head when no older version is
     * main, rather than the attachment passed in.
     */
    @Override
    public boolean isActiveSessionExistsForMainOrLastVersion(CardAttachment attachment) {
        return isSessionsExistsForMainOrLastVersion(attachment, Arrays.asList(EdeSessionState.ACTIVE));
    }

    /**
     * A new, unsaved attachment cannot have sessions, so the method returns false without a query.
     * Any failure, including the attachment no longer existing, is logged and reported as true. A
     * caller that gates editing on this check therefore treats an error as an existing session.
     */
    public boolean isSessionsExistsForMainOrLastVersion(Attachment attachment, @Nullable List<EdeSessionState> states) {
        if(PersistenceHelper.isNew(attachment)){
            return false;
        }
        Transaction tx = persistence.getTransaction();
        try {
            CardAttachment lastOrMainVersionAtt = getLastOrMainVersion(attachment, "_minimal");
            if (lastOrMainVersionAtt != null) {
                boolean result = isSessionsExists(lastOrMainVersionAtt, states);
                tx.commit();
                return result;
            } else {
                throw new IllegalArgumentException(String.format("Attachment %s not found after reloading", attachment.getId()));
            }
        } catch (Exception ex) {
            logError(ExceptionUtils.getStackTrace(ex));
            return true;
        } finally {
            tx.end();
        }
    }

    /**
     * Finds the row that represents the attachment's group. A main attachment is returned
     * directly. Otherwise the query takes the head and its versions, keeps non-deleted rows that
     * are main or are the head, and orders rows that have a versionOf (main older versions) before
     * the head. Example: head H with versions V1 (main) and V2; called with V2, the key is H's id,
     * the candidates are V1 and H, and V1 comes first. Returns null when the attachment no longer
     * exists.
     */
    @Nullable
    protected CardAttachment getLastOrMainVersion(Attachment attachment, String viewName) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // The view loads versionOf so the group's head id can be read without another query.
            View view = new View(ThesisCardAttachment.class)
                    .addProperty("versionOf", new View(Attachment.class));

            CardAttachment result = null;
            ThesisCardAttachment reloadedAttachment = em.find(ThesisCardAttachment.class, attachment.getId(), view);
            if (reloadedAttachment != null) {
                if (BooleanUtils.isTrue(reloadedAttachment.getMain())) {
                    result = em.find(ThesisCardAttachment.class, reloadedAttachment.getId(), viewName);
                } else {
                    TypedQuery<ThesisCardAttachment> q = em
                            .createQuery("select ca from ts$CardAttachment ca " +
                                            "left join ca.versionOf ver " +
                                            "where (ca.id = :attachmentId or ver.id = :attachmentId) " +
                                            "and (ca.main = true or ca.versionOf is null) " +
                                            "and ca.deleteTs is null " +
                                            "order by case when ca.versionOf is null then 1 else 0 end asc, ver asc",
                                    ThesisCardAttachment.class)
                            .setViewName(viewName);

                    // A version keys the query on its head; a head keys it on itself.
                    if (reloadedAttachment.getVersionOf() != null) {
                        q.setParameter("attachmentId", reloadedAttachment.getVersionOf().getId());
                    } else {
                        q.setParameter("attachmentId", reloadedAttachment.getId());
                    }
                    result = q.getFirstResult();
                }
            }

            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    /**
     * Returns the head of the attachment's version group in the given view: the attachment itself
     * if it has no versionOf, otherwise the row it points at. createNewAttachmentVersion keeps the
     * newest version as head, so this is the latest version. Returns null if the attachment is
     * gone.
     */
    protected ThesisCardAttachment getLastVersion(Attachment attachment, String viewName) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            View view = new View(ThesisCardAttachment.class)
                    .addProperty("versionOf", new View(Attachment.class));

            ThesisCardAttachment result = null;
            ThesisCardAttachment reloadedAttachment = em.find(ThesisCardAttachment.class, attachment.getId(), view);
            if (reloadedAttachment != null) {
                if (reloadedAttachment.getVersionOf() == null) {
                    result = em.find(ThesisCardAttachment.class, reloadedAttachment.getId(), viewName);
                } else {
                    result = em.find(ThesisCardAttachment.class, reloadedAttachment.getVersionOf().getId(), viewName);
                }
            }

            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    /**
     * Counts the attachment's sessions whose state is among states. Errors such as a failed query
     * are logged and reported as true.
     */
    public boolean isSessionsExists(Attachment attachment, @Nullable List<EdeSessionState> states) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            Long count = (Long) em
                    .createQuery(
                            "select count(s) from ts$ExternalDocEditingSession s" +
                                    " where s.attachment.id = :attachmentId" +
                                    " and s.sessionState in :statesId"
                    )
                    .setParameter("attachmentId", attachment.getId())
                    .setParameter("statesId", ThesisDbmsHelper.joinEnumIdsToList(states))
                    .getFirstResult();

            tx.commit();
            return count > 0;
        } catch (Exception ex) {
            logError(ExceptionUtils.getStackTrace(ex));
            return true;
        } finally {
            tx.end();
        }
    }

    /**
     * Returns true when the card has at least one attachment row. Errors are logged and give true,
     * as in the session checks.
     */
    public boolean isAttachmentsExists(Card card) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            Long count = (Long) em
                    .createQuery("select count(a) from wf$CardAttachment a" +
                            " where a.card.id = :cardId")
                    .setParameter("cardId", card.getId())
                    .getFirstResult();

            tx.commit();
            return count > 0;
        } catch (Exception ex) {
            logError(ExceptionUtils.getStackTrace(ex));
            return true;
        } finally {
            tx.end();
        }
    }

    public boolean isActiveSessionsExists(Card card) {
        return isSessionsExists(card, Arrays.asList(EdeSessionState.ACTIVE));
    }

    /**
     * Counts the card's sessions with native SQL over attachments and sessions, both with null
     * delete_ts. When states is null or empty, no state filter is added and sessions in any state
     * count. Errors are logged and give true.
     */
    public boolean isSessionsExists(Card card, @Nullable List<EdeSessionState> states) {
        Transaction tx = persistence.getTransaction();
        // The converter turns the card's UUID into the form the current database expects for a
        // native query parameter.
        DbTypeConverter dbTypeConverter = persistence.getDbTypeConverter();
        try {
            EntityManager em = persistence.getEntityManager();

            StringBuilder addWhereSb = new StringBuilder();

            if (CollectionUtils.isNotEmpty(states)) {
                // The enum values joined by ThesisDbmsHelper are placed into the SQL text rather
                // than bound as parameters.
                addWhereSb.append("and ss.ede_session_state in (");
                addWhereSb.append(ThesisDbmsHelper.joinEnumIdsToString(states));
                addWhereSb.append(")");
            }

            Query nativeCountQuery = em
                    .createNativeQuery("select " +
                            "  count(ss.id)" +
                            " from" +
                            "   WF_ATTACHMENT att" +
                            "   join TS_EDE_SESSION ss on ss.attachment_id = att.id and ss.delete_ts is null" +
                            " where" +
                            "   att.card_id = ?1" +
                            "   and att.delete_ts is null " +
                            addWhereSb.toString())
                    .setParameter(1, dbTypeConverter.getSqlObject(card.getId()));
            // The helper converts the native count, whose Java type depends on the driver, into a
            // Long.
            Long count = ThesisDbmsHelper.getLongFromNativeResult(nativeCountQuery.getSingleResult());

            tx.commit();
            return count > 0;
        } catch (Exception ex) {
            logError(ExceptionUtils.getStackTrace(ex));
            return true;
        } finally {
            tx.end();
        }
    }

    /**
     * Uses the same filter as isSessionsExists(card) but selects session ids, then loads the
     * sessions for those ids in the given view through ThesisDbmsHelper. Unlike the count methods,
     * this method lets errors propagate.
     */
    public List<ExternalDocEditingSession> getSessions(Card card, String viewName, @Nullable List<EdeSessionState> states) {
        Transaction tx = persistence.getTransaction();
        DbTypeConverter dbTypeConverter = persistence.getDbTypeConverter();
        try {
            EntityManager em = persistence.getEntityManager();

            StringBuilder addWhereSb = new StringBuilder();

            if (CollectionUtils.isNotEmpty(states)) {
                addWhereSb.append("and ss.ede_session_state in (");
                addWhereSb.append(ThesisDbmsHelper.joinEnumIdsToString(states));
                addWhereSb.append(")");
            }

            Query nativeIdsQuery = em
                    .createNativeQuery("select " +
                            "  ss.id" +
                            " from" +
                            "   WF_ATTACHMENT att" +
                            "   join TS_EDE_SESSION ss on ss.attachment_id = att.id and ss.delete_ts is null" +
                            " where" +
                            "   att.card_id = ?1" +
                            "   and att.delete_ts is null " +
                            addWhereSb.toString())
                    .setParameter(1, dbTypeConverter.getSqlObject(card.getId()));

            List<ExternalDocEditingSession> sessions = ThesisDbmsHelper.getBatchedResultListByNativeEntityIdsQuery(
                    em, nativeIdsQuery, ExternalDocEditingSession.class, viewName);

            tx.commit();
            return sessions;
        } finally {
            tx.end();
        }
    }

    /**
     * Moves an ACTIVE session to COMPLETED; any other state is left as it is without error. A
     * missing session raises IllegalArgumentException. The session is reloaded so the state check
     * uses stored data, not the caller's copy.
     */
    public void completeSession(ExternalDocEditingSession session, User user, User substitutedInitiator) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            ExternalDocEditingSession actualSession =
                    em.find(ExternalDocEditingSession.class, session.getId(), "_local");
            if (actualSession != null) {
                if (actualSession != null && EdeSessionState.ACTIVE.equals(actualSession.getSessionState())) {
                    actualSession.setSessionState(EdeSessionState.COMPLETED);
                    em.merge(actualSession);
                }
            } else {
                throw new IllegalArgumentException(String.format("Online-editing session %s not found after reloading",
                        session.getId()));
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Same as completeSession, but moves an ACTIVE session to CANCELED.
     */
    public void cancelSession(ExternalDocEditingSession session, User user, User substitutedInitiator) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            ExternalDocEditingSession actualSession =
                    em.find(ExternalDocEditingSession.class, session.getId(), "_local");
            if (actualSession != null) {
                if (actualSession != null && EdeSessionState.ACTIVE.equals(actualSession.getSessionState())) {
                    actualSession.setSessionState(EdeSessionState.CANCELED);
                    em.merge(actualSession);
                }
            } else {
                throw new IllegalArgumentException(String.format("Online-editing session %s not found after reloading",
                        session.getId()));
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Records a user's request to join the session, in REQUESTED state, with the substituted user
     * and the given userSessionId that closeAllConnectionsWithUserSession later matches on.
     */
    public ExternalDocEditingConnection createConnection(ExternalDocEditingSession session, User user, User substitutedUser, UUID userSessionId) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            ExternalDocEditingConnection newConnection = metadata.create(ExternalDocEditingConnection.class);
            newConnection.setSession(session);
            newConnection.setUser(user);
            newConnection.setSubstitutedUser(substitutedUser);
            newConnection.setConnectionState(EdeConnectionState.REQUESTED);
            newConnection.setUserSessionId(userSessionId);

            em.persist(newConnection);

            tx.commit();
            return newConnection;
        } finally {
            tx.end();
        }
    }

    /**
     * Moves a connection to OPENED from any state except CLOSED; reopening an opened one is
     * allowed. A CLOSED connection raises IllegalArgumentException before any transaction starts.
     */
    public void openConnection(ExternalDocEditingConnection connection) {
        if (EdeConnectionState.CLOSED.equals(connection.getConnectionState())) {
            throw new IllegalArgumentException(String.format("Closed online-editing session connection %s can not be open", connection.getId()));
        }
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            connection.setConnectionState(EdeConnectionState.OPENED);

            em.persist(connection);

            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Reloads the connection by id before opening it, so the CLOSED check uses stored state; an
     * unknown id raises IllegalArgumentException.
     */
    public void openConnection(UUID connectionId) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            ExternalDocEditingConnection actualConnection = em.find(ExternalDocEditingConnection.class,
                    connectionId, "_local");
            if (actualConnection == null) {
                throw new IllegalArgumentException(String.format("Online-editing session connection %s not found", connectionId));
            }
            openConnection(actualConnection);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Moves a connection to CLOSED; a connection that is already CLOSED raises
     * IllegalArgumentException.
     */
    public void closeConnection(ExternalDocEditingConnection connection) {
        if (EdeConnectionState.CLOSED.equals(connection.getConnectionState())) {
            throw new IllegalArgumentException(String.format("Already closed online-editing session connection %s can not be close", connection.getId()));
        }
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            connection.setConnectionState(EdeConnectionState.CLOSED);

            em.persist(connection);

            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Unlike closeConnection(connection), this form skips connections that are already CLOSED, so
     * calling it again has no further effect; only an unknown id raises an exception.
     */
    public void closeConnection(UUID connectionId) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            ExternalDocEditingConnection actualConnection = em.find(ExternalDocEditingConnection.class,
                    connectionId, "_local");
            if (actualConnection == null) {
                throw new IllegalArgumentException(String.format("Online-editing session connection %s not found", connectionId));
            } else {
                if (!EdeConnectionState.CLOSED.equals(actualConnection.getConnectionState())) {
                    closeConnection(actualConnection);
                }
            }

            tx.commit();
        } finally {
            tx.end();
        }
    }

    public void closeAllConnections(ExternalDocEditingSession session) {
        closeAllConnections(session.getId());
    }

    public void closeAllConnectionsWithUserSession(ExternalDocEditingSession session, UUID userSessionId) {
        closeAllConnectionsWithUserSession(session.getId(), userSessionId);
    }

    /**
     * Bulk-closes every OPENED and REQUESTED connection of the session in one update. CLOSED rows
     * are untouched, and connection entities already in memory keep their old state.
     */
    public void closeAllConnections(UUID sessionId) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            Collection<Integer> stateIds = ThesisDbmsHelper.joinEnumIdsToList(
                    Arrays.asList(EdeConnectionState.OPENED, EdeConnectionState.REQUESTED));

            em.createQuery(
                    "update ts$ExternalDocEditingConnection c set c.connectionState = :stateId " +
                            "where c.session.id = :sessionId " +
                            "and c.connectionState in :stateIds")
                    .setParameter("stateId", EdeConnectionState.CLOSED)
                    .setParameter("sessionId", sessionId)
                    .setParameter("stateIds", stateIds)
                    .executeUpdate();

            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Same bulk close, limited to connections created with the given userSessionId.
     */
    public void closeAllConnectionsWithUserSession(UUID sessionId, UUID userSessionId) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            Collection<Integer> stateIds = ThesisDbmsHelper.joinEnumIdsToList(
                    Arrays.asList(EdeConnectionState.OPENED, EdeConnectionState.REQUESTED));

            em.createQuery(
                    "update ts$ExternalDocEditingConnection c set c.connectionState = :stateId " +
                            "where c.session.id = :sessionId " +
                            "and c.userSessionId = :userSessionId " +
                            "and c.connectionState in :stateIds")
                    .setParameter("stateId", EdeConnectionState.CLOSED)
                    .setParameter("sessionId", sessionId)
                    .setParameter("stateIds", stateIds)
                    .setParameter("userSessionId", userSessionId)
                    .executeUpdate();

            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * These overloads all end in the UUID-and-list form below.
     */
    public void closeAllConnectionsWithUser(ExternalDocEditingSession session, List<User> users) {
        closeAllConnectionsWithUser(session.getId(), users);
    }

    public void closeAllConnectionsWithUser(ExternalDocEditingSession session, User user) {
        closeAllConnectionsWithUser(session.getId(), user);
    }

    public void closeAllConnectionsWithUser(UUID sessionId, User user) {
        closeAllConnectionsWithUser(sessionId, Arrays.asList(user));
    }

    /**
     * Bulk-closes the OPENED and REQUESTED connections of the given users in the session, with
     * user ids de-duplicated first. disconnectUsers calls it after a forced, successful drop.
     */
    public void closeAllConnectionsWithUser(UUID sessionId, List<User> users) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            Collection<Integer> stateIds = ThesisDbmsHelper.joinEnumIdsToList(
                    Arrays.asList(EdeConnectionState.OPENED, EdeConnectionState.REQUESTED));

            List<UUID> userIds = users.stream().map(user -> user.getId()).distinct().collect(Collectors.toList());

            em.createQuery(
                    "update ts$ExternalDocEditingConnection c set c.connectionState = :stateId " +
                            "where c.session.id = :sessionId " +
                            "and c.user.id in :userIds " +
                            "and c.connectionState in :stateIds")
                    .setParameter("stateId", EdeConnectionState.CLOSED)
                    .setParameter("sessionId", sessionId)
                    .setParameter("stateIds", stateIds)
                    .setParameter("userIds", userIds)
                    .executeUpdate();

            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Returns all connections of the session, whatever their state.
     */
    public List<ExternalDocEditingConnection> getConnections(ExternalDocEditingSession session, String viewName) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            List<ExternalDocEditingConnection> sessions = em
                    .createQuery("select c from ts$ExternalDocEditingConnection c where " +
                                    "c.session.id = :sessionId",
                            ExternalDocEditingConnection.class)
                    .setParameter("sessionId", session.getId())
                    .setViewName(viewName)
                    .getResultList();

            tx.commit();
            return sessions;
        } finally {
            tx.end();
        }
    }

    /**
     * Returns the session's connections whose state is among states, loaded in the given view.
     */
    public List<ExternalDocEditingConnection> getConnections(ExternalDocEditingSession session,
                                                             String viewName,
                                                             List<EdeConnectionState> states) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            Collection<Integer> stateIds = ThesisDbmsHelper.joinEnumIdsToList(states);
            List<ExternalDocEditingConnection> sessions = em
                    .createQuery("select c from ts$ExternalDocEditingConnection c where " +
                                    "c.session.id = :sessionId " +
                                    "and c.connectionState in :stateIds",
                            ExternalDocEditingConnection.class)
                    .setParameter("sessionId", session.getId())
                    .setParameter("stateIds", stateIds)
                    .setViewName(viewName)
                    .getResultList();

            tx.commit();
            return sessions;
        } finally {
            tx.end();
        }
    }

    /**
     * Returns only OPENED connections. REQUESTED ones are not included, so the disconnect methods
     * ignore users whose connection was requested but never opened.
     */
    public List<ExternalDocEditingConnection> getOpenedConnections(ExternalDocEditingSession session, String viewName) {
        return getConnections(session, viewName, Arrays.asList(EdeConnectionState.OPENED));
    }

    /**
     * Every message gets the "OnlyOffice integration: " prefix so these errors can be found
     * together in the log.
     */
    protected void logError(String message) {
        log.error(String.format("OnlyOffice integration: %s", message));
    }

    protected void logError(String message, Throwable throwable) {
        log.error(String.format("OnlyOffice integration: %s", message), throwable);
    }

    /**
     * JSON body of a command request, serialized by Gson under these exact field names. Gson
     * leaves out null fields by default, so the drop command sends only c, key and users.
     */
    public static class CommandRequestBody {
        public String c;
        public String key;
        public String meta;
        public String token;
        public String userdata;
        public List<String> users;
    }

    /**
     * Parsed reply to a command request; error 0 means success, and 1 to 6 are the failures that
     * sendCommandRequest logs.
     */
    public static class CommandResponseBody {
        public Integer error;
        public String key;
    }
}
