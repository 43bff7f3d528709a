package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.enums.PortalPublishState;
import com.telsaria.thesis.core.exception.PortalIntegrationException;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Publishes documents to a portal and tracks their publish state and errors.
 */
public interface PortalIntegrationService {

    String NAME = "ts_PortalIntegrationService";

    /**
     * @return documents with the specified publish state
     */
    List<SimpleDoc> getDocsByPublishState(PortalPublishState state);

    /**
     * Change publish state of the document
     */
    void updatePortalPublishState(UUID docId, PortalPublishState newState);

    /**
     * Update error description of the document
     */
    void updatePortalErrorDescription(UUID docId, String description);

    /**
     * Create doc and start card process
     */
    SimpleDoc createDocAndStartRegistration(String description, String simpleDocProcess, UUID caseId, String notFoundMessage) throws PortalIntegrationException;

    /**
     * Send registration finished notification to the user
     */
    void sendRegistrationFinishedNotification(SimpleDoc doc, boolean message, User user);

    /**
     * Returns a session acting as the given user.
     */
    UserSession substituteUser(User user);

    Date getLastPublicationStateChangeDate(SimpleDoc doc);

    Date getLastPublicationErrorDescriptionAppear(SimpleDoc doc);

    User getLastPublishStateChangeUser(SimpleDoc doc);

    /**
     * Whether portal integration is switched on.
     */
    boolean getIntegrationEnabled();
}
