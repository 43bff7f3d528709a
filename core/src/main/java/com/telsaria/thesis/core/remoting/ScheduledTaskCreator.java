/*
 * Declares the factory for scheduled tasks that run remoting operations for a card later. Each
 * specific create method takes the card plus a remote URL and credentials and returns the
 * ScheduledTask. createTask takes a bean name, method name, card id, description and method
 * parameters.
 */
package com.telsaria.thesis.core.remoting;

import com.telsaria.cuba.core.app.scheduled.MethodParameterInfo;
import com.telsaria.cuba.core.entity.ScheduledTask;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.UUID;

public interface ScheduledTaskCreator {
    String NAME = "ts_ScheduledTaskCreator";
    /**
     * Shared signal name constant for callers that need a default success signal.
     */
    String SUCCESS_SIGNAL_NAME = "out";

    ScheduledTask createStoreCardTask(
            Card card,
            String copyConfigName,
            String successSignalName,
            String serverUrl, String login, String password);

    ScheduledTask createUploadFilesTask(
            Card card, String serverUrl, String login, String password);

    ScheduledTask createStartProcessTask(
            Card card, String procCode, String serverUrl, String login, String password);

    ScheduledTask createCancelProcessTask(
            Card card, String copyConfigName, String procCode, String serverUrl, String login, String password);

    ScheduledTask createSignalProcessTask(
            Card card, String signalName, String serverUrl, String login, String password);

    /**
     * Both state tasks take the id of the calling server; RemotingInvokerBean passes its own
     * serverId here.
     */
    ScheduledTask createStoreCardStateOnRemoteServerTask(Card card, String serverId,
                                                         String remoteServerUrl, String login, String pass);

    ScheduledTask createClearCardStateOnRemoteServerTask(Card card, String serverId,
                                                         String remoteServerUrl, String login, String pass);

    ScheduledTask createTask(String beanName, String methodName, UUID cardId, String description,
                             List<MethodParameterInfo> parameters);
}
