/*
 * Declares the contract for editing card attachments externally, over three linked record kinds:
 * sessions tied to a ThesisCardAttachment, user connections to a session, and file revisions.
 * Revisions are built from a FileDescriptor, a CardAttachment or a download URL. Many operations
 * come in pairs, one taking the entity and one taking its UUID. Many lookups take a String token
 * alongside the key. Lookups that may find nothing are marked @Nullable, and only the URL-based
 * revision methods declare IOException and FileStorageException.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.ExternalDocEditingConnection;
import com.telsaria.thesis.core.entity.ExternalDocEditingFileRevision;
import com.telsaria.thesis.core.entity.ExternalDocEditingSession;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.enums.EdeConnectionState;
import com.telsaria.thesis.core.enums.EdeSessionState;
import com.telsaria.thesis.core.enums.EdeSessionType;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

public interface ExternalDocEditingService {
    String NAME = "thesis_ExternalDocEditingService";

    List<ThesisCardAttachment> cancelAllSessionsByCard(Card card, boolean notify);

    /**
     * The single-attachment and collection overloads share one name, so a caller holding several
     * attachments can pass them in one call.
     */
    void makeLastAttachmentVersionMain(ThesisCardAttachment thesisCardAttachment);

    void makeLastAttachmentVersionMain(Collection<ThesisCardAttachment> thesisCardAttachments);

    /**
     * Declares a checked Exception, so each caller must catch or rethrow it; the card-based
     * disconnect variants below declare none.
     */
    boolean disconnectAllUsers(ExternalDocEditingSession entity, boolean notifyByEmail) throws Exception;

    boolean disconnectUsersByCard(Card card, List<User> users, boolean notifyByEmail);

    boolean disconnectUserByCard(Card card, User user, boolean notifyByEmail);

    /**
     * The second overload adds a String token; both declare Exception like disconnectAllUsers.
     */
    boolean disconnectUsers(ExternalDocEditingSession entity, List<User> users, boolean notifyByEmail) throws Exception;

    boolean disconnectUsers(ExternalDocEditingSession entity, String token, List<User> users, boolean notifyByEmail) throws Exception;

    /**
     * There are three ways to build a revision: from a stored FileDescriptor, from a
     * CardAttachment with an extra force flag, or from an existing revision plus a download URL.
     * Only the URL form declares IO and file storage failures.
     */
    ExternalDocEditingFileRevision createFileRevision(FileDescriptor fileDescriptor, boolean active);

    ExternalDocEditingFileRevision createFileRevision(CardAttachment cardAttachment, boolean active, boolean force);

    ExternalDocEditingFileRevision createFileRevision(ExternalDocEditingFileRevision fileRevision, URL downloadURL) throws IOException, FileStorageException;

    ExternalDocEditingSession createNewSession(ThesisCardAttachment thesisCardAttachment, User owner, User user, EdeSessionType sessionType);

    List<ExternalDocEditingSession> getSessions(ThesisCardAttachment cardAttachment, String token);

    @Nullable
    ExternalDocEditingSession find(UUID id, String token);

    @Nullable
    ExternalDocEditingConnection findConnection(UUID id, String token);

    @Nullable
    ExternalDocEditingSession getActiveSession(ThesisCardAttachment cardAttachment, String token);

    /**
     * Takes a UUID named token, unlike the String tokens of the session lookups, so the two kinds
     * of token are not interchangeable.
     */
    @Nullable
    ThesisCardAttachment getAttachmentForPreview(UUID token);

    @Nullable
    FileDescriptor getFileDescForPreview(UUID entityId);

    List<ExternalDocEditingSession> getSessions(Card card, String token);

    List<ExternalDocEditingSession> getActiveSessions(Card card, String token);

    boolean isActiveSessionExists(CardAttachment cardAttachment);

    boolean isActiveSessionExists(Collection<? extends CardAttachment> cardAttachments);

    boolean isSessionsExists(Attachment cardAttachment, @Nullable List<EdeSessionState> edeSessionStates);

    boolean isAttachmentsExists(Card card);

    boolean isActiveSessionExistsForMainOrLastVersion(CardAttachment cardAttachment);

    boolean isSessionsExistsForMainOrLastVersion(Attachment attachment, @Nullable List<EdeSessionState> edeSessionStates);

    boolean isActiveSessionsExists(Card card);

    boolean isSessionsExists(Card card, @Nullable List<EdeSessionState> edeSessionStates);

    List<ExternalDocEditingSession> getSessions(Card card, String token, @Nullable List<EdeSessionState> states);

    void completeSession(ExternalDocEditingSession entity, User author, User user);

    void cancelSession(ExternalDocEditingSession entity, User author, User user);

    /**
     * Records the connecting user, the owner and a user session UUID;
     * closeAllConnectionsWithUserSession takes the same kind of UUID.
     */
    ExternalDocEditingConnection createConnection(ExternalDocEditingSession entity, User user, User owner, UUID userSessionId);

    /**
     * Opening and closing exist both for an entity and for its UUID, so callers that hold only an
     * id can call them directly.
     */
    void openConnection(ExternalDocEditingConnection entity);

    void openConnection(UUID entityId);

    void closeConnection(ExternalDocEditingConnection entity);

    void closeConnection(UUID entityId);

    void closeAllConnections(ExternalDocEditingSession entity);

    void closeAllConnectionsWithUserSession(ExternalDocEditingSession entity, UUID userSessionId);

    void closeAllConnections(UUID entityId);

    void closeAllConnectionsWithUserSession(UUID id, UUID userSessionId);

    /**
     * Users can be given singly or as a list, and the session either as an entity or by UUID,
     * which makes four overloads.
     */
    void closeAllConnectionsWithUser(ExternalDocEditingSession entity, List<User> users);

    void closeAllConnectionsWithUser(ExternalDocEditingSession entity, User user);

    void closeAllConnectionsWithUser(UUID entityId, User user);

    void closeAllConnectionsWithUser(UUID id, List<User> users);

    List<ExternalDocEditingConnection> getConnections(ExternalDocEditingSession entity, String token);

    List<ExternalDocEditingConnection> getConnections(ExternalDocEditingSession entity, String token, List<EdeConnectionState> states);

    List<ExternalDocEditingConnection> getOpenedConnections(ExternalDocEditingSession entity, String token);

    /**
     * The FileDescriptor form declares no checked exceptions; the URL forms declare IOException
     * and FileStorageException, as createFileRevision does.
     */
    void updateFileRevision(ExternalDocEditingSession entity, FileDescriptor fileDescriptor, boolean active);

    void updateFileRevision(ExternalDocEditingSession entity, URL downloadURL, boolean active) throws IOException, FileStorageException;

    void updateFileRevision(UUID entityId, URL downloadURL, boolean active) throws IOException, FileStorageException;
}
