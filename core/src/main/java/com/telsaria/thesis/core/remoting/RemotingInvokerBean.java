/*
 * Moves workflow cards to a remote server over HTTP invoker proxies. Each String-id entry point
 * opens a transaction and loads the card, then calls the remote CardRemoteService through the
 * matching Card-taking overload. It then deactivates the scheduled task that triggered it,
 * optionally signals the local jBPM process and queues a follow-up task. Finally it commits and
 * returns a status text. Per-server remote states are kept locally in RemoteCardState rows keyed
 * by card and server id, where the server id is the remote URL. Updates of state on the remote
 * side are queued through ScheduledTaskCreator rather than sent inline.
 */
package com.telsaria.thesis.core.remoting;

import com.google.common.base.Preconditions;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.ServerInfo;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.entity.ScheduledTask;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.TsHttpInvokerProxyFactory;
import com.telsaria.thesis.core.entity.RemoteCardState;
import com.telsaria.thesis.core.remoting.exception.RemotingException;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.api.ExecutionService;
import org.springframework.stereotype.Component;

@Component("ts_RemotingInvoker")
public class RemotingInvokerBean implements RemotingInvoker {

    private Log log = LogFactory.getLog(getClass());

    @Inject
    protected Metadata metadata;

    @Inject
    protected Persistence persistence;

    @Inject
    protected TsHttpInvokerProxyFactory tsHttpInvokerProxyFactory;

    @Inject
    protected WfEngineAPI wfEngineAPI;

    @Inject
    protected FileSenderAPI fileSenderAPI;

    @Inject
    protected RemotingTools remotingTools;

    @Inject
    protected ServerInfo serverInfo;

    @Inject
    protected ScheduledTaskCreator scheduledTaskCreator;

    /**
     * Id of this server, passed to remote pings and to created tasks; it stays "unspecified" until
     * the application-started callback registered in the constructor replaces it with the value
     * from ServerInfo.
     */
    protected String serverId = "unspecified";

    public RemotingInvokerBean() {
        // Injected fields are still null while the constructor runs, so reading ServerInfo is
        // deferred to an AppContext listener.
        initServerId();
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    /**
     * Returns a status string instead of throwing: the not-found text, the RemotingException
     * message, or "Completed successfully". Other exceptions, such as the NullPointerException for
     * a missing view, propagate after the finally block has ended the transaction.
     */
    @Override
    public String storeCard(String cardId, String viewName, String copyConfigName, String successSignalName,
                            String scheduledTaskId, String serverUrl, String login, String password) {
        Transaction tx = persistence.createTransaction();
        try {
            // prepare card
            EntityManager em = persistence.getEntityManager();
            UUID cardUuid = UuidProvider.fromString(cardId);
            // The card is first loaded without a view only to learn its concrete class, which
            // picks the named view and is then reloaded with it.
            Card card = em.find(Card.class, cardUuid);
            if (card == null) {
                String info = "There is no card with id: " + cardId;
                log.info(info);
                return info;
            }

            View view = metadata.getViewRepository().getView(card.getClass(), viewName);
            Preconditions.checkNotNull(view, "View " + viewName + " for "
                    + card.getClass() + " not found");

            card = em.find(card.getClass(), cardUuid, view);

            // If this remote call throws, the lines below are skipped, so the scheduled task is
            // not deactivated and nothing is committed.
            storeCard(card, copyConfigName, serverUrl, login, password);

            deactivateScheduledTask(scheduledTaskId);

            // With a success signal the local process is advanced and a task is queued to push the
            // card's state to the remote server; a null or empty name skips both.
            if (StringUtils.isNotEmpty(successSignalName)) {
                signalCurrentProcess(card, successSignalName);
                storeCardStateOnRemoteServer(card, serverUrl, login, password);
            }

            tx.commit();
        } catch (RemotingException e) {
            log.error(e.getCardMessage());
            log.error(ExceptionUtils.getStackTrace(e));
            return e.getMessage();
        } finally {
            tx.end();
        }
        return "Completed successfully";
    }

    /**
     * Obtains the card service proxy for serverUrl from RemotingTools and returns whatever card
     * the remote storeCard sends back.
     */
    @Override
    public Card storeCard(Card card, String copyConfigName, String serverUrl, String login, String password)
            throws RemotingException {
        CardRemoteService cardRemoteService = remotingTools.getCardRemoteService(serverUrl);

        log.info("Sending card " + card + " to " + serverUrl + " started");
        Card storedCard = cardRemoteService.storeCard(card, copyConfigName, login, password);
        log.info("Sending card " + card + " to " + serverUrl + " finished successfully");
        return storedCard;
    }

    /**
     * Same status-string contract as the storeCard entry point, but the card is loaded without a
     * named view.
     */
    @Override
    public String uploadFiles(String cardId, String successSignalName, String scheduledTaskId, String url,
                              String login, String password) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Card card = em.find(Card.class, UuidProvider.fromString(cardId));
            if (card == null) {
                String info = "There is no card with id: " + cardId;
                log.info(info);
                return info;
            }

            uploadFiles(card, url, login, password);
            deactivateScheduledTask(scheduledTaskId);
            if (StringUtils.isNotEmpty(successSignalName)) {
                signalCurrentProcess(card, successSignalName);
                storeCardStateOnRemoteServer(card, url, login, password);
            }

            tx.commit();
        } catch (RemotingException e) {
            log.error("Error when uploading files ", e);
            return e.getMessage();
        } finally {
            tx.end();
        }
        return "Completed successfully";
    }

    @Override
    public void uploadFiles(Card card, String serverUrl, String login, String password) throws RemotingException {
        CardRemoteService cardRemoteService = remotingTools.getCardRemoteService(serverUrl);

        log.info("Uploading files for attachments of card " + card + " to " + serverUrl + " started");
        // Per-file failures are collected so that one failed upload does not stop the remaining
        // ones.
        Map<CardAttachment, FileStorageException> attachmentsWithErrors = new HashMap<CardAttachment, FileStorageException>();
        try {
            List<CardAttachment> emptyAttachments = cardRemoteService.getEmptyAttachments(card, login, password);
            // The login happens once per call, after the empty list is fetched, even when that
            // list is empty.
            UserSession session = remoteLogin(serverUrl, login, password);
            for (CardAttachment emptyAttachment : emptyAttachments) {
                FileDescriptor file = emptyAttachment.getFile();
                try {
                    fileSenderAPI.uploadFile(file, serverUrl, session.getId().toString());
                    log.info("File " + file + " successfully uploaded");
                } catch (FileStorageException e) {
                    log.error("Error uploading file " + file, e);
                    attachmentsWithErrors.put(emptyAttachment, e);
                }
            }
        } catch (Exception e) {
            throw new RemotingException(e);
        }
        // Example: with three empty attachments of which one throws FileStorageException, two
        // files are uploaded and then a RemotingException is thrown, so the caller does not
        // deactivate its task.
        processUploadFilesErrors(attachmentsWithErrors, card);
        log.info("Uploading files for attachments of card " + card + " to " + serverUrl + " finished");
    }

    /**
     * Any number of collected failures above zero becomes one RemotingException naming the card;
     * the failing files are only in the earlier log lines.
     */
    protected void processUploadFilesErrors(Map<CardAttachment, FileStorageException> attachmentsWithErrors, Card card)
            throws RemotingException {
        if (attachmentsWithErrors.size() > 0) {
            throw new RemotingException("Errors in uploading attachments of " + card);
        }
    }

    /**
     * A missing card or view throws NullPointerException from Preconditions rather than returning
     * a message. The remote cancel runs first, then the card and its empty attachments are sent
     * again. A task is queued to clear this server's state remotely, and the local RemoteCardState
     * for that server is deleted.
     */
    @Override
    public String cancelProcess(String cardId, String viewName, String copyConfigName, String scheduledTaskId,
                                String serverUrl, String login, String password) {
        log.info("Start cancel process task for card " + cardId + " and scheduled task " + scheduledTaskId);
        Transaction tx = persistence.createTransaction();
        try {
            // prepare card
            EntityManager em = persistence.getEntityManager();
            UUID cardUuid = UuidProvider.fromString(cardId);
            Card card = em.find(Card.class, cardUuid);
            Preconditions.checkNotNull(card, "Card with id '" + cardId + "' not found");

            View view = metadata.getViewRepository().getView(card.getClass(), viewName);
            Preconditions.checkNotNull(view, "View " + viewName + " for "
                    + card.getClass() + " not found");

            card = (Card) em.find(card.getClass(), cardUuid, view);

            cancelProcess(card, copyConfigName, serverUrl, login, password);
            storeCard(card, copyConfigName, serverUrl, login, password);
            uploadFiles(card, serverUrl, login, password);
            clearCardStateOnRemoteServer(card, serverUrl, login, password);
            // The URL doubles as the remote server id, the same key signalProcess uses when it
            // stores states.
            String remoteServerId = getServerIdByUrl(serverUrl);
            clearRemoteCardState(card, remoteServerId);
            deactivateScheduledTask(scheduledTaskId);

            tx.commit();
        } catch (RemotingException e) {
            log.error(e.getCardMessage());
            log.error(ExceptionUtils.getStackTrace(e));
            return e.getMessage();
        } finally {
            tx.end();
        }
        return "Completed successfully";
    }

    /**
     * Obtains the proxy for serverUrl and returns the card the remote cancelProcess sends back.
     */
    @Override
    public Card cancelProcess(Card card, String copyConfigName, String serverUrl, String login,
                              String password) throws RemotingException {
        CardRemoteService cardRemoteService = remotingTools.getCardRemoteService(serverUrl);

        log.info("Cancel process " + card + " to " + serverUrl + " started");
        Card storedCard = cardRemoteService.cancelProcess(card, copyConfigName, login, password);
        log.info("Cancel process " + card + " to " + serverUrl + " finished successfully");
        return storedCard;
    }

    /**
     * Same status-string contract as the other entry points; the card is loaded without a view.
     */
    @Override
    public String startProcess(String cardId, String procCode, String successSignalName, String scheduledTaskId,
                               String url, String login, String password) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Card card = em.find(Card.class, UuidProvider.fromString(cardId));
            if (card == null) {
                String info = "There is no card with id: " + cardId;
                log.info(info);
                return info;
            }

            startProcess(card, procCode, url, login, password);

            deactivateScheduledTask(scheduledTaskId);

            if (!StringUtils.isEmpty(successSignalName)) {
                signalCurrentProcess(card, successSignalName);
                storeCardStateOnRemoteServer(card, url, login, password);
            }

            tx.commit();
        } catch (RemotingException e) {
            log.error(e.getCardMessage());
            log.error("Error when starting process", e);
            return e.getMessage();
        } finally {
            tx.end();
        }
        return "Completed successfully";
    }

    @Override
    public void startProcess(Card card, String procCode, String serverUrl, String login, String password)
            throws RemotingException {
        CardRemoteService cardRemoteService = remotingTools.getCardRemoteService(serverUrl);

        log.info("Starting of process " + procCode + " for " + card + " at " + serverUrl + " began");
        // A false result means the process was already running remotely; it is only logged as a
        // warning, so the caller still deactivates its task and may signal.
        boolean started = cardRemoteService.startProcess(card, procCode, login, password);
        if (started) {
            log.info("Starting of process " + procCode + " for " + card + " at " + serverUrl + " finished");
        } else {
            log.warn("Process " + procCode + " in " + card + " at " + serverUrl + " is already started.");
        }
    }

    /**
     * Sends the signal only when the remote card is where this server last recorded it, then
     * stores the state the remote side returns.
     */
    @Override
    public String signalProcess(String cardId, String signalName, String successSignalName, String scheduledTaskId,
                                String url, String login, String password) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Card card = em.find(Card.class, UuidProvider.fromString(cardId));
            String remoteServerId = getServerIdByUrl(url);
            if (card == null) {
                String info = "There is no card with id: " + cardId;
                log.info(info);
                return info;
            }

            // While the remote server has an active storeCardStateOnRemoteServer task for this
            // card, the signal is put off: the method returns before deactivating its own
            // scheduled task, which therefore stays active.
            if (isHaveActiveStoreCardStateOnRemoteServerScheduledTask(card.getId(), url, login, password)) {
                String info = "There is active remote state process for "
                        + card + " at " + url + " began. Signal process delayed";
                log.info(info);
                return info;
            }

            // Example: with no RemoteCardState row the expected state is null and the signal is
            // sent without a check; with a stored state S it goes out only if the remote
            // checkCardState confirms the card is in S.
            String expectedRemoteCardState = getExpectedRemoteCardState(remoteServerId, card);
            if ((expectedRemoteCardState == null) ||
                    checkRemoteCardState(url, expectedRemoteCardState, card, login, password)) {
                String state = signalProcess(card, signalName, url, login, password);

                // The returned state is written through a transaction created here rather than
                // through tx, using the entity manager that transaction supplies.
                persistence.createTransaction().execute((Transaction.Runnable) txEm ->
                        storeCardStateLocal(card, remoteServerId, state, txEm));
            }

            // The task is deactivated whether or not the signal was sent, so a mismatched remote
            // state ends the task without signalling.
            deactivateScheduledTask(scheduledTaskId);
            if (!StringUtils.isEmpty(successSignalName)) {
                signalCurrentProcess(card, successSignalName);
                storeCardStateOnRemoteServer(card, url, login, password);
            }

            tx.commit();
        } catch (RemotingException e) {
            log.error(e.getCardMessage());
            log.error("Error when signalling process", e);
            return e.getMessage();
        } finally {
            tx.end();
        }
        return "Completed successfully";
    }

    /**
     * Returns the state string that the remote signalProcess reports after the signal.
     */
    @Override
    public String signalProcess(Card card, String signalName, String serverUrl,
                                String login, String password) throws RemotingException {
        CardRemoteService cardRemoteService = remotingTools.getCardRemoteService(serverUrl);

        log.info("Sending signal <" + signalName + "> for " + card + " at " + serverUrl + " started");
        String state = cardRemoteService.signalProcess(card, signalName, login, password);
        log.info("Sending signal <" + signalName + "> for " + card + " at " + serverUrl + " finished");
        return state;
    }

    /**
     * Asks the remote side about a task by the method name string, which must match the name used
     * by the task that stores state remotely.
     */
    public boolean isHaveActiveStoreCardStateOnRemoteServerScheduledTask(UUID cardId, String url,
                                                                         String login, String password)
            throws RemotingException {
        CardRemoteService cardRemoteService = remotingTools.getCardRemoteService(url);

        return cardRemoteService.isHaveActiveScheduledTask(cardId, "storeCardStateOnRemoteServer",
                login, password);
    }

    /**
     * Performs the remote state store itself; on RemotingException it only logs, and because
     * deactivation follows the remote call the scheduled task stays active.
     */
    @Override
    public void storeCardStateOnRemoteServer(String cardId, String state, String serverUrl, String serverId,
                                             String scheduledTaskId, String login, String pass) {
        CardRemoteService cardRemoteService = remotingTools.getCardRemoteService(serverUrl);
        try {
            cardRemoteService.storeRemoteServerState(UuidProvider.fromString(cardId), state, serverId, login, pass);
            deactivateScheduledTask(scheduledTaskId);
        } catch (RemotingException ex) {
            log.error(ex.getCardMessage());
            log.error(ExceptionUtils.getStackTrace(ex));
        }
    }

    /**
     * Remote counterpart of clearing state, with the same rule: the task is deactivated only after
     * the remote call succeeds.
     */
    @Override
    public void clearCardStateOnRemoteServer(String cardId, String serverUrl, String serverId, String scheduledTaskId,
                                             String login, String pass) {
        CardRemoteService cardRemoteService = remotingTools.getCardRemoteService(serverUrl);
        try {
            cardRemoteService.clearRemoteServerState(UuidProvider.fromString(cardId), serverId, login, pass);
            deactivateScheduledTask(scheduledTaskId);
        } catch (RemotingException ex) {
            log.error(ex.getCardMessage());
            log.error(ExceptionUtils.getStackTrace(ex));
        }
    }

    /**
     * Builds the authentication service proxy from the same base URL and logs in with the JVM
     * default locale; a LoginException becomes an unchecked RuntimeException.
     */
    protected UserSession remoteLogin(String serverUrl, String login, String password) {
        AuthenticationService loginService = tsHttpInvokerProxyFactory.getProxy(
                remotingTools.getRemoteServiceUrl(serverUrl, "cuba_AuthenticationService"),
                AuthenticationService.class);
        try {
            return loginService.login(new LoginPasswordCredentials(login, password, Locale.getDefault())).getSession();
        } catch (LoginException e) {
            throw new RuntimeException("Remote login failed", e);
        }
    }

    /**
     * Loads the task by id, marks it inactive and merges it, committing through the handle from
     * getTransaction. A missing task raises NullPointerException with the id in its message.
     */
    protected void deactivateScheduledTask(String scheduledTaskId) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            ScheduledTask scheduledTask = em.find(ScheduledTask.class, UuidProvider.fromString(scheduledTaskId));
            Preconditions.checkNotNull(scheduledTask, "Scheduled task with id " + scheduledTaskId);
            scheduledTask.setActive(false);
            em.merge((Entity) scheduledTask);
            tx.commit();
        } finally {
            tx.end();
        }
        log.debug("Scheduled task with id = " + scheduledTaskId + " deactivated");
    }

    /**
     * Does nothing for a card without a jBPM process id; otherwise it signals that execution in
     * the local engine with the given name.
     */
    protected void signalCurrentProcess(Card card, String successSignalName) {
        if (card.getJbpmProcessId() != null) {
            // signal card process
            ExecutionService es = wfEngineAPI.getProcessEngine().getExecutionService();
            es.signalExecutionById(card.getJbpmProcessId(), successSignalName);
        }
    }

    /**
     * Pings the remote service with this server's id; any exception from ping reaches the caller.
     */
    protected void testConnection(CardRemoteService cardRemoteService, String serverUrl) {
        log.info("Ping connection to " + serverUrl);
        cardRemoteService.ping(serverId);
        log.info("Connection to " + serverUrl + " is established");
    }

    protected void initServerId() {
        AppContext.addListener(new AppContext.Listener() {
            @Override
            public void applicationStarted() {
                serverId = serverInfo.getServerId();
            }

            @Override
            public void applicationStopped() {
                // nothing to do
            }
        });
    }

    /**
     * Returns the URL unchanged, so RemoteCardState rows use the remote URL as their server id.
     */
    protected String getServerIdByUrl(String remoteServerUrl) {
        return remoteServerUrl;
    }

    /**
     * Reads the state of the first row for this server id and card, or null when there is none.
     */
    @Nullable
    protected String getExpectedRemoteCardState(String remoteServerId, Card card) {
        return persistence.getEntityManager()
                .createQuery("select rcs.state from thesis$RemoteCardState rcs" +
                        "    where rcs.serverId = ?1" +
                        "    and rcs.card.id = ?2", String.class)
                .setParameter(1, remoteServerId)
                .setParameter(2, card)
                .getFirstResult();
    }

    /**
     * Callers must pass a non-null expected state, as signalProcess does after its null test; the
     * result is the remote side's verdict for that card id.
     */
    protected boolean checkRemoteCardState(String remoteServerUrl, String expectedCardState, Card card,
                                           String login, String pass) throws RemotingException {
        Preconditions.checkNotNull(expectedCardState, "Expected remote card state check is made only on non null state");

        CardRemoteService cardRemoteService = remotingTools.getCardRemoteService(remoteServerUrl);

        return cardRemoteService.checkCardState(expectedCardState, card.getId(), login, pass);
    }

    /**
     * Queues a task instead of calling the remote service, and only for cards with a jBPM process
     * id; the task is given this server's id.
     */
    protected void storeCardStateOnRemoteServer(Card card, String remoteServerUrl, String login, String pass) {
        if (card.getJbpmProcessId() != null) {
            scheduledTaskCreator.createStoreCardStateOnRemoteServerTask(
                    card, serverId, remoteServerUrl, login, pass);
        }
    }

    /**
     * Unlike the store variant, this task is queued whatever the card's process id.
     */
    protected void clearCardStateOnRemoteServer(Card card, String remoteServerUrl, String login, String pass) {
        scheduledTaskCreator.createClearCardStateOnRemoteServerTask(
                card, serverId, remoteServerUrl, login, pass);
    }

    /**
     * Bulk delete of this card's state rows for one remote server id, run through the caller's
     * current entity manager.
     */
    protected void clearRemoteCardState(Card card, String remoteServerId) {
        persistence.getEntityManager()
                .createQuery("delete from thesis$RemoteCardState rcs" +
                        "    where rcs.card.id = ?1" +
                        "    and rcs.serverId = ?2")
                .setParameter(1, card.getId())
                .setParameter(2, remoteServerId)
                .executeUpdate();
    }

    /**
     * Upsert keyed by card id and server id: the card is reloaded in the given entity manager so a
     * new row references a managed instance, while an existing row only has its state replaced.
     * Example: a first signal returning S creates the row (card, url, S), and a later one
     * returning T updates it to T.
     */
    protected void storeCardStateLocal(Card card, String serverId, String state, EntityManager em) {
        card = em.find(Card.class, card.getId());

        RemoteCardState remoteCardState = em.createQuery("select rcs from thesis$RemoteCardState rcs" +
                "    where rcs.card.id = ?1" +
                "    and rcs.serverId = ?2", RemoteCardState.class)
                .setParameter(1, card.getId())
                .setParameter(2, serverId)
                .getFirstResult();
        if (remoteCardState == null) {
            remoteCardState = metadata.create(RemoteCardState.class);
            remoteCardState.setCard(card);
            remoteCardState.setServerId(serverId);
            remoteCardState.setState(state);
            em.persist((Entity) remoteCardState);
        } else {
            remoteCardState.setState(state);
            em.merge((Entity) remoteCardState);
        }
    }
}
