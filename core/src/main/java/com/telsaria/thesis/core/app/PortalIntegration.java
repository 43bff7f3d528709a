/*
 * Declares the operations for exchanging documents with a portal. These include reading and
 * updating a document's publish state and publish error text by id, and finding documents in a
 * given state. Others create a document from portal data and start its registration, which may
 * throw PortalIntegrationException, and report the registration result to an owner. The rest
 * substitute a user session, give the last state-change date and user, and say whether integration
 * is enabled.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.enums.PortalPublishState;
import com.telsaria.thesis.core.exception.PortalIntegrationException;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface PortalIntegration {

    String NAME = "ts_PortalIntegration";

    void updatePortalPublishState(UUID docId, PortalPublishState publishState);

    List<SimpleDoc> getDocsByPublishState(PortalPublishState publishState);

    void updatePortalPublishErrorDescription(UUID docId, String description);

    SimpleDoc createDocAndStartRegistration(String docName, String outerId, UUID userId, String portalUrl) throws PortalIntegrationException;

    void sendRegistrationFinishedNotification(SimpleDoc doc, boolean isRegisterd, User owner);

    UserSession substituteUser(User userForSubstitution);

    Date getLastPublicationStateChangeDate(SimpleDoc doc);

    Date getLastPublicationErrorDescriptionAppear(SimpleDoc doc);

    boolean getIntegrationEnabled();

    User getLastPublishStateChangeUser(SimpleDoc doc);
}
