/*
 * A service facade for portal integration. Each of its methods passes its arguments unchanged to
 * the injected PortalIntegration bean and returns that bean's result, so transactions, validation
 * and error handling all happen in that bean. It adds no state of its own, so the two classes must
 * be changed together whenever an operation is added or its signature changes.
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

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("ts_PortalIntegrationService")
public class PortalIntegrationServiceBean implements PortalIntegrationService {

    /**
     * Resolved by interface; the core bean registered under "ts_PortalIntegration" is the
     * implementation that provides these operations.
     */
    @Inject
    protected PortalIntegration portalIntegration;

    @Override
    public boolean getIntegrationEnabled() {
        return portalIntegration.getIntegrationEnabled();
    }

    @Override
    public void updatePortalPublishState(UUID docId, PortalPublishState state) {
        portalIntegration.updatePortalPublishState(docId, state);
    }

    /**
     * The service-level name differs from the one it delegates to: it calls
     * updatePortalPublishErrorDescription, which cuts the text to the column length.
     */
    @Override
    public void updatePortalErrorDescription(UUID docId, String errorDescription) {
        portalIntegration.updatePortalPublishErrorDescription(docId, errorDescription);
    }

    @Override
    public List<SimpleDoc> getDocsByPublishState(PortalPublishState portalPublishState) {
        return portalIntegration.getDocsByPublishState(portalPublishState);
    }

    @Override
    public SimpleDoc createDocAndStartRegistration(String portalAuthorName, String portalAuthorEmail, UUID fileDescriptorId, String subject) throws PortalIntegrationException {
        return portalIntegration.createDocAndStartRegistration(portalAuthorName, portalAuthorEmail, fileDescriptorId, subject);
    }

    @Override
    public void sendRegistrationFinishedNotification(SimpleDoc doc, boolean success, User secretary) {
        portalIntegration.sendRegistrationFinishedNotification(doc, success, secretary);
    }

    @Override
    public UserSession substituteUser(User substitutedUser) {
        return portalIntegration.substituteUser(substitutedUser);
    }

    @Override
    public Date getLastPublicationStateChangeDate(SimpleDoc doc) {
        return portalIntegration.getLastPublicationStateChangeDate(doc);
    }

    @Override
    public Date getLastPublicationErrorDescriptionAppear(SimpleDoc doc) {
        return portalIntegration.getLastPublicationErrorDescriptionAppear(doc);
    }

    @Override
    public User getLastPublishStateChangeUser(SimpleDoc doc) {
        return portalIntegration.getLastPublishStateChangeUser(doc);
    }
}
