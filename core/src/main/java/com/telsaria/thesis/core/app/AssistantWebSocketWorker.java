/*
 * Declares the status operations that the WebSocket service bean delegates to: updates keyed by
 * id, creation from full field values, removal by id or by session id, and lookups by id, session
 * id or login, or of all statuses. The overloads that take a boolean add a flag whose effect each
 * implementation decides.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.AssistantWebSocketStatus;

import java.util.Date;
import java.util.List;

public interface AssistantWebSocketWorker {
    String NAME = "thesis_AssistantWebSocketWorker";

    void updateAssistantStatus(String id, String assistantStatus);

    void updateSystemStatus(String id, String systemStatus);

    void updateStatus(String id, String login, String actionName, String systemStatus, String assistantStatus);

    void updateStatus(String id, String login, String actionName, String systemStatus, String assistantStatus, boolean isCluster);

    void removeStatuses(String id);

    AssistantWebSocketStatus createStatus(String id, String login, String actionName, String systemStatus, String assistantStatus, String sessionID, Date startDate, String additionalInfo, String transportName);

    void removeStatusesBySessionID(String id);

    List<AssistantWebSocketStatus> getStatusesBySessionId(String id);

    List<AssistantWebSocketStatus> getStatusesById(String id);

    List<AssistantWebSocketStatus> getStatusesById(String id, boolean useStatusesFromCluster);

    List<AssistantWebSocketStatus> getStatusesByLogin(String login);

    List<AssistantWebSocketStatus> getStatusesByLogin(String login, boolean useStatusesFromCluster);

    List<AssistantWebSocketStatus> getStatuses();
}
