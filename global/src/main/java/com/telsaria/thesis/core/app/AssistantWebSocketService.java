package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.AssistantWebSocketStatus;

import java.util.Date;
import java.util.List;

/**
 * Service keeps track on status changes which came from WebSocket connection
 *
 */
public interface AssistantWebSocketService {
    /**
     * Bean name of the service that holds statuses reported over WebSocket connections.
     */
    String NAME = "thesis_AssistantWebSocketService";

    /**
     * Update assistant application status
     *
     * @param login user login
     * @param value new status value
     */
    void updateAssistantStatus(String login, String value);

    /**
     * Update assistant system status
     *
     * @param login user login
     * @param value new status value
     */
    void updateSystemStatus(String login, String value);

    /**
     * Update assistant status of opened entity
     *
     * @param id     unique identifier of entity
     * @param login  user login
     * @param sessionId unique identifier of server session
     * @param extra  additional status data
     * @param status status data
     */
    void updateStatus(String id, String login, String sessionId, String extra, String status);
    /**
     * Update assistant status of opened entity
     *
     * @param id       unique identifier of entity
     * @param login    user login
     * @param sessionId   unique identifier of server session
     * @param extra    additional status data
     * @param status   status data
     * @param editable additional status data
     */
    void updateStatus(String id, String login, String sessionId, String extra, String status, boolean editable);

    /**
     * Create status object
     *
     * @param id      unique identifier of entity
     * @param login   user login
     * @param cardId  unique identifier of card
     * @param sessionId  unique identifier of server session
     * @param extra   additional status data
     * @param status  status data
     * @param dueDate server date
     * @param client  client application name
     * @param version client application version
     * @return created status object
     */
    AssistantWebSocketStatus createStatus(String id, String login, String sessionId, String cardId, String extra, String status, Date dueDate, String client, String version);

    /**
     * Removes statuses from collection
     *
     * @param cardId unique identifier of card
     */
    void removeStatuses(String cardId);

    /**
     * Removes statuses from collection
     *
     * @param sessionId unique identifier of server session
     */
    void removeStatusesBySessionID(String sessionId);

    /**
     * Get statuses from collection
     *
     * @param cardId unique identifier of card
     */
    List<AssistantWebSocketStatus> getStatusesById(String cardId);
    /**
     * Same lookup as the single-argument form; purge tells whether the returned statuses are also
     * flushed from the collection.
     */
    List<AssistantWebSocketStatus> getStatusesById(String cardId, boolean purge);

    /**
     * Returns every status currently held, regardless of card or login.
     */
    List<AssistantWebSocketStatus> getStatuses();

    /**
     * Get all assistant statuses updates for user
     *
     * @param login user login
     */
    List<AssistantWebSocketStatus> getStatusesByLogin(String login);

    /**
     * Get all assistant statuses updates for user
     *
     * @param login user login
     * @param purge if needed to flush statuses collection

     */
    List<AssistantWebSocketStatus> getStatusesByLogin(String login, boolean purge);

}
