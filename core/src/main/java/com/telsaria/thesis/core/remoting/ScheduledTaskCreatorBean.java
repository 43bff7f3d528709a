/*
 * Builds and saves scheduler tasks that later call a method on the ts_RemotingInvoker bean with a
 * list of String parameters describing a card and a remote server. Each public create method makes
 * a random task id, puts it in the parameters as scheduledTaskId, builds a localized description
 * from this class's messages, and hands everything to createTask. The invoked method can therefore
 * find its own task through that parameter. createTask gives the entity that same id, reads the
 * period and start delay from RemotingConfig, and saves the task in its own transaction.
 */
package com.telsaria.thesis.core.remoting;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.scheduled.MethodParameterInfo;
import com.telsaria.cuba.core.entity.ScheduledTask;
import com.telsaria.cuba.core.entity.ScheduledTaskDefinedBy;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.thesis.core.config.RemotingConfig;
import com.telsaria.workflow.core.entity.Card;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.stereotype.Component;

@Component("ts_ScheduledTaskCreator")
public class ScheduledTaskCreatorBean implements ScheduledTaskCreator{
    @Inject
    protected Metadata metadata;
    @Inject
    protected Persistence persistence;
    @Inject
    protected Messages messages;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected Configuration configuration;

    @Override
    public ScheduledTask createStoreCardTask(Card card, String viewName,
                                             String copyConfigName, String url, String login, String password)
    {
        // The id is made before the parameters so that one value becomes both the scheduledTaskId
        // parameter and the entity id set in createTask.
        UUID taskId = UUID.randomUUID();
        ArrayList<MethodParameterInfo> params = new ArrayList<>();
        // Every parameter is declared as String, so the card id is passed as its text form. A null
        // card fails here with a NullPointerException before anything is saved.
        params.add(new MethodParameterInfo(String.class.getTypeName(), "cardId", card.getId().toString()));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "viewName", viewName));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "copyConfigName", copyConfigName));
        // The success signal is always the fixed name "out" here, not something the caller
        // chooses.
        params.add(new MethodParameterInfo(String.class.getTypeName(), "successSignalName", "out"));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "scheduledTaskId", taskId.toString()));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "url", url));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "login", login));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "password", password));
        // The card's toString result fills the message's only argument, so the description shows
        // whatever text Card produces.
        String description= messages.formatMessage(ScheduledTaskCreatorBean.class,
                "storeCard.scheduledTask.description", card.toString());
        // The method name given to the invoker is storeCard, so the bean must have a method
        // matching that name and these parameter names.
        return createTask("ts_RemotingInvoker", "storeCard", taskId, description, params);
    }

    @Override
    public ScheduledTask createUploadFilesTask(Card card, String url, String login, String password) {
        UUID taskId = UUID.randomUUID();
        ArrayList<MethodParameterInfo> params = new ArrayList<>();
        // The upload task sends no view or copy configuration name, only the card, signal, task id
        // and connection parameters.
        params.add(new MethodParameterInfo(String.class.getTypeName(), "cardId", card.getId().toString()));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "successSignalName", "out"));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "scheduledTaskId", taskId.toString()));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "url", url));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "login", login));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "password", password));
        String description= messages.formatMessage(ScheduledTaskCreatorBean.class,
                "uploadFiles.scheduledTask.description", card.toString());
        return createTask("ts_RemotingInvoker", "uploadFiles", taskId, description, params);
    }

    @Override
    public ScheduledTask createCancelProcessTask(Card card, String viewName,
                                                 String copyConfigName, String url, String login, String password)
    {
        UUID taskId = UUID.randomUUID();
        ArrayList<MethodParameterInfo> params = new ArrayList<>();
        // Unlike the store, upload, start and signal tasks, the cancel task has no
        // successSignalName parameter.
        params.add(new MethodParameterInfo(String.class.getTypeName(), "cardId", card.getId().toString()));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "viewName", viewName));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "copyConfigName", copyConfigName));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "scheduledTaskId", taskId.toString()));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "url", url));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "login", login));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "password", password));
        String description= messages.formatMessage(ScheduledTaskCreatorBean.class,
                "cancelProcess.scheduledTask.description", card.toString());
        return createTask("ts_RemotingInvoker", "cancelProcess", taskId, description, params);
    }

    @Override
    public ScheduledTask createStartProcessTask(Card card, String procCode, String url, String login, String password) {
        UUID taskId = UUID.randomUUID();
        ArrayList<MethodParameterInfo> params = new ArrayList<>();
        params.add(new MethodParameterInfo(String.class.getTypeName(), "cardId", card.getId().toString()));
        // procCode goes into the parameters and also becomes the first message argument, with the
        // card text as the second.
        params.add(new MethodParameterInfo(String.class.getTypeName(), "procCode", procCode));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "successSignalName", "out"));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "scheduledTaskId", taskId.toString()));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "url", url));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "login", login));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "password", password));
        String description = messages.formatMessage(ScheduledTaskCreatorBean.class,
                "startProcess.scheduledTask.description", procCode, card.toString());
        return createTask("ts_RemotingInvoker", "startProcess", taskId, description, params);
    }

    @Override
    public ScheduledTask createSignalProcessTask(Card card, String signalName, String url, String login, String password) {
        UUID taskId = UUID.randomUUID();
        ArrayList<MethodParameterInfo> params = new ArrayList<>();
        params.add(new MethodParameterInfo(String.class.getTypeName(), "cardId", card.getId().toString()));
        // The signal name is both a task parameter and the first description argument, followed by
        // the card text.
        params.add(new MethodParameterInfo(String.class.getTypeName(), "signalName", signalName));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "successSignalName", "out"));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "scheduledTaskId", taskId.toString()));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "url", url));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "login", login));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "password", password));
        String description= messages.formatMessage(ScheduledTaskCreatorBean.class,
                "signalProcess.scheduledTask.description", signalName, card.toString());
        return createTask("ts_RemotingInvoker", "signalProcess", taskId, description, params);
    }

    @Override
    public ScheduledTask createStoreCardStateOnRemoteServerTask(Card card, String serverId,
                                                                String serverUrl, String login, String pass) {
        UUID taskId = UUID.randomUUID();
        List<MethodParameterInfo> params = new ArrayList<>();
        params.add(new MethodParameterInfo(String.class.getTypeName(), "cardId", card.getId().toString()));
        // The card's state is read now and frozen into the task, so a later run sends the state
        // from creation time, not the card's current state.
        params.add(new MethodParameterInfo(String.class.getTypeName(), "state", card.getState()));
        // This method and the clear method use the names serverUrl and pass where the other
        // methods use url and password. The invoked methods must match these exact names.
        params.add(new MethodParameterInfo(String.class.getTypeName(), "serverUrl", serverUrl));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "serverId", serverId));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "scheduledTaskId", taskId.toString()));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "login", login));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "pass", pass));

        String description= messages.formatMessage(ScheduledTaskCreatorBean.class,
                "storeCardStateOnRemoteServer.scheduledTask.description", card.toString());
        return createTask("ts_RemotingInvoker", "storeCardStateOnRemoteServer",
                taskId, description, params);
    }

    @Override
    public ScheduledTask createClearCardStateOnRemoteServerTask(Card card, String serverId,
                                                                String serverUrl, String login, String pass)
    {
        UUID taskId = UUID.randomUUID();
        List<MethodParameterInfo> params = new ArrayList<>();
        // Unlike the store-state task, the clear task sends no state parameter, only the card id,
        // server data, task id and credentials.
        params.add(new MethodParameterInfo(String.class.getTypeName(), "cardId", card.getId().toString()));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "serverUrl", serverUrl));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "serverId", serverId));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "scheduledTaskId", taskId.toString()));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "login", login));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "pass", pass));

        String description= messages.formatMessage(ScheduledTaskCreatorBean.class,
                "clearCardStateOnRemoteServer.scheduledTask.description", card.toString());
        return createTask("ts_RemotingInvoker", "clearCardStateOnRemoteServer",
                taskId, description, params);
    }

    protected ScheduledTask createCardTask(Card card, String serverUrl,
                                        String login, String pass, String methodName,
                                        String description, List<MethodParameterInfo> additionalParams)
    {
        UUID taskId = UUID.randomUUID();
        List<MethodParameterInfo> params = new ArrayList<>();
        params.add(new MethodParameterInfo(String.class.getTypeName(), "cardId", card.getId().toString()));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "scheduledTaskId", taskId.toString()));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "url", serverUrl));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "login", login));
        params.add(new MethodParameterInfo(String.class.getTypeName(), "password", pass));
        params.addAll(additionalParams);

        return createTask("ts_RemotingInvoker", methodName,
                                    taskId, description, params);
    }

    @Override
    public ScheduledTask createTask(String beanName, String methodName, UUID taskId,
                              String description, List<MethodParameterInfo> params)
    {
        // The configuration is read on every call, so changes to the interval or delay apply to
        // tasks created afterwards.
        RemotingConfig remotingConfig = configuration.getConfig(RemotingConfig.class);
        Transaction tx = persistence.getTransaction();
        ScheduledTask task;
        // end() runs in the finally block in every case, so an exception before commit does not
        // leave the transaction open.
        try {
            EntityManager em = persistence.getEntityManager();
            task = metadata.create(ScheduledTask.class);
            // The caller's id replaces the generated entity id so that it matches the
            // scheduledTaskId parameter already built.
            task.setId(taskId);
            task.setDescription(description);
            task.setDefinedBy(ScheduledTaskDefinedBy.BEAN);
            task.setBeanName(beanName);
            task.setMethodName(methodName);
            // The run interval and start delay both come from RemotingConfig. For example, a delay
            // of 30 puts the first start date 30 seconds after the current timestamp.
            task.setPeriod(remotingConfig.getScheduledTaskInvocationInterval());
            task.setStartDate(DateUtils.addSeconds(timeSource.currentTimestamp(),
                    remotingConfig.getScheduledTaskStartDelay()));
            // The parameter list is stored on the task, and the scheduler passes these values to
            // the bean method on each run.
            task.updateMethodParameters(params);
            task.setSingleton(true);
            task.setActive(true);
            em.persist(task);
            tx.commit();
        } finally {
            tx.end();
        }
        // The caller receives the instance that was saved, after its transaction has ended.
        return task;
    }
}
