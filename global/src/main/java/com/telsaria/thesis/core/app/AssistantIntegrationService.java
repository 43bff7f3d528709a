package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.global.AssistantIntegrationStatus;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;

/**
 * Service keeps track on status changes which came from Assistant
 *
 */
public interface AssistantIntegrationService {
    /**
     * Bean name of the service; statuses are keyed by the pair of card id and server session id.
     */
    String NAME = "thesis_AssistantIntegrationService";

    /**
     * Searches status by card id and server session id
     *
     * @param correlationId      unique identifier of card
     * @param serverIdentifierId unique identifier of server session
     * @return AssistantStatus corresponded to given arguments
     */
    AssistantIntegrationStatus getStatus(String correlationId, String serverIdentifierId);

    /**
     * Creates new instance of AssistantStatus and put them into corresponded structure
     *
     * @param correlationId      unique identifier of card
     * @param serverIdentifierId unique identifier of server session
     * @param clientId           unique identifier of assistant session
     * @param status             status data
     * @return created status
     */
    AssistantIntegrationStatus createStatus(String correlationId, String serverIdentifierId, String clientId, String status);

    /**
     * Removes status by card id and server session id
     *
     * @param correlationId      unique identifier of card
     * @param serverIdentifierId unique identifier of server session
     * @return <code>true</code> if some statuses were removed, <code>false</code> otherwise
     */
    boolean removeStatus(String correlationId, String serverIdentifierId);

    /**
     * Adds assistant identifier to waiting list related to this card
     *
     * @param correlationId unique identifier of card
     * @param clientId unique identifier of assistant session
     */
    void addWaitingIdentifier(String correlationId, String clientId);

    /**
     * Removes assistant identifier from waiting list related to this card
     *
     * @param correlationId unique identifier of card
     * @param clientId unique identifier of assistant session
     */
    void removeWaitingIdentifier(String correlationId, String clientId);

    /**
     * Marks card as being edited in Office
     *
     * @param card corresponded card object
     * @param attachment attachment edited in Office
     * @param user current user
     */
    void markCardAsChangedInOffice(Card card, User user, Attachment attachment);

    /**
     * Checks whether card is being edited in Office
     *
     * @param card corresponded card object
     * @param user current user
     * @return <code>true</code> if changes were made in Office
     */
    boolean isCardChangedInOffice(Card card, User user);
}
