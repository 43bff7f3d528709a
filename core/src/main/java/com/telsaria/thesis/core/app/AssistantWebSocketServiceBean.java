/*
 * Exposes the assistant WebSocket status operations as the Spring service
 * thesis_AssistantWebSocketService. Each method passes its arguments unchanged to the injected
 * AssistantWebSocketWorker and returns the worker's result as it is. The bean keeps no state of
 * its own, so all behaviour, including the effect of the cluster flags, is decided by the worker
 * implementation.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.AssistantWebSocketStatus;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_AssistantWebSocketService")
public class AssistantWebSocketServiceBean implements AssistantWebSocketService {

    /**
     * Injected by type, so the context must hold exactly one AssistantWebSocketWorker bean for
     * this service to be created.
     */
    @Inject
    protected AssistantWebSocketWorker assistantWebSocketWorker;

    @Override
    public void updateAssistantStatus(String id, String assistantStatus) {
        assistantWebSocketWorker.updateAssistantStatus(id, assistantStatus);
    }

    @Override
    public void updateSystemStatus(String id, String systemStatus) {
        assistantWebSocketWorker.updateSystemStatus(id, systemStatus);
    }

    @Override
    public void updateStatus(String id, String login, String actionName, String systemStatus, String assistantStatus) {
        assistantWebSocketWorker.updateStatus(id, login, actionName, systemStatus, assistantStatus);
    }

    /**
     * The isCluster flag is passed through as it is, and its meaning is set by the worker.
     */
    @Override
    public void updateStatus(String id, String login, String actionName, String systemStatus, String assistantStatus, boolean isCluster){
        assistantWebSocketWorker.updateStatus(id, login, actionName, systemStatus, assistantStatus, isCluster);
    }

    @Override
    public AssistantWebSocketStatus createStatus(String id, String login, String actionName, String systemStatus, String assistantStatus, String sessionID, Date startDate, String additionalInfo, String transportName) {
        return assistantWebSocketWorker.createStatus(id, login, actionName, systemStatus, assistantStatus, sessionID, startDate, additionalInfo, transportName);
    }

    /**
     * The parameter is named ids, but it is passed unchanged as the worker's single argument
     * without being split here.
     */
    @Override
    public void removeStatuses(String ids) {
        assistantWebSocketWorker.removeStatuses(ids);
    }

    @Override
    public void removeStatusesBySessionID(String ids) {
        assistantWebSocketWorker.removeStatusesBySessionID(ids);
    }

    @Override
    public List<AssistantWebSocketStatus> getStatusesById(String id){
        return assistantWebSocketWorker.getStatusesById(id);
    }

    /**
     * The useStatusesFromCluster flag only selects the worker overload; no filtering is done here.
     */
    @Override
    public List<AssistantWebSocketStatus> getStatusesById(String id, boolean useStatusesFromCluster){
        return assistantWebSocketWorker.getStatusesById(id, useStatusesFromCluster);
    }

    @Override
    public List<AssistantWebSocketStatus> getStatuses(){
        return assistantWebSocketWorker.getStatuses();
    }

    @Override
    public List<AssistantWebSocketStatus> getStatusesByLogin(String login){
        return assistantWebSocketWorker.getStatusesByLogin(login);
    }

    @Override
    public List<AssistantWebSocketStatus> getStatusesByLogin(String login, boolean useStatusesFromCluster){
        return assistantWebSocketWorker.getStatusesByLogin(login, useStatusesFromCluster);
    }
}
