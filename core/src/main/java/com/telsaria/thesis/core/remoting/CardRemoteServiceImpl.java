/*
 * Server-side endpoint that another server calls to mirror workflow cards: it records and clears
 * per-server card states, compares card states, stores copied cards, starts, signals and cancels
 * jBPM processes, and finds attachments whose files are missing from local storage. Every public
 * method except ping first calls setSecurityContext with the caller's login and password, so the
 * work that follows runs under that user's session. Card lookups go through reloadCard, which
 * ignores soft deletion. startProcess and signalProcess push the card into the "CardCache" object
 * cache through updateCardCache after their commit. Failures inside transactions are mostly
 * rethrown as RemotingException carrying the card id.
 */
package com.telsaria.thesis.core.remoting;

import com.google.common.collect.Lists;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.app.cache.ObjectsCacheController;
import com.telsaria.cuba.core.app.cache.ObjectsCacheManagerAPI;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.app.UserSessionsAPI;
import com.telsaria.cuba.security.auth.AuthenticationManager;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.auth.SystemUserCredentials;
import com.telsaria.cuba.security.entity.UserSessionEntity;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.workflow.ProcessInfoAPI;
import com.telsaria.thesis.core.entity.RemoteCardState;
import com.telsaria.thesis.core.listener.CreateCommentByAssignmentEntityListener;
import com.telsaria.thesis.core.remoting.exception.EntityCopyException;
import com.telsaria.thesis.core.remoting.exception.RemotingException;
import com.telsaria.thesis.core.utils.PersistenceTools;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.Proc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.api.Execution;
import org.jbpm.api.ExecutionService;
import org.springframework.stereotype.Component;

@Component("ts_CardRemoteService")
public class CardRemoteServiceImpl implements CardRemoteService {
    private Log log = LogFactory.getLog(CardRemoteServiceImpl.class);

    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected UserSessionsAPI userSessionsAPI;
    @Inject
    protected AuthenticationManager loginWorker;
    @Inject
    protected PersistenceTools persistenceTools;
    @Inject
    protected FileStorageAPI fileStorageAPI;
    @Inject
    protected EntityCopyAPI entityCopyAPI;
    @Inject
    protected WfEngineAPI wfEngineAPI;
    @Inject
    protected ObjectsCacheManagerAPI cacheManagerAPI;
    @Inject
    protected CreateCommentByAssignmentEntityListener createCommentByAssignment;

    @Inject
    protected ProcessInfoAPI processInfoAPI;

    @Override
    public void ping(String serverId) {
        // Does nothing but log, so no credentials are checked and no transaction is opened.
        log.debug("Receive ping from " + serverId);
    }

    @Override
    public void storeRemoteServerState(UUID cardId, String state, String serverId, String login, String pass) throws RemotingException {
        setSecurityContext(login, pass);
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Card card = reloadCard(cardId);
            List<RemoteCardState> remoteCardStates = em.createQuery("select rcs from thesis$RemoteCardState rcs " +
                    "   where rcs.card.id = ?1 " +
                    "   and rcs.serverId = ?2")
                    .setParameter(1, cardId)
                    .setParameter(2, serverId).getResultList();
            // No row exists yet for this card and server, so one is created and linked to the
            // reloaded card.
            if (remoteCardStates.isEmpty()) {
                RemoteCardState remoteCardState = metadata.create(RemoteCardState.class);
                remoteCardState.setCard(card);
                remoteCardState.setServerId(serverId);
                remoteCardState.setState(state);
                em.persist(remoteCardState);
            } else {
                // If several rows match, only the first returned row is updated.
                RemoteCardState remoteCardState = remoteCardStates.get(0);
                remoteCardState.setState(state);
                em.merge(remoteCardState);
            }
            tx.commit();
        } catch (Exception ex) {
            log.error(ExceptionUtils.getStackTrace(ex));
            throw new RemotingException(ex, cardId);
        } finally {
            tx.end();
        }
    }

    @Override
    public boolean checkCardState(String cardStateOnRemoteServer, UUID cardId, String login, String pass) throws RemotingException {
        setSecurityContext(login, pass);
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            em.setSoftDeletion(false);
            Card card = em.find(Card.class, cardId);
            return card != null && StringUtils.equals(card.getState(), cardStateOnRemoteServer);
        } catch (Exception ex) {
            throw new RemotingException(ex, cardId);
        } finally {
            tx.end();
        }
    }

    @Override
    public void clearRemoteServerState(UUID cardId, String serverId, String login, String pass) throws RemotingException {
        setSecurityContext(login, pass);
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            em.createQuery("delete from thesis$RemoteCardState rcs where rcs.card.id = ?1 and rcs.serverId = ?2")
                    .setParameter(1, cardId)
                    .setParameter(2, serverId)
                    .executeUpdate();
            tx.commit();
        } catch (Exception ex) {
            throw new RemotingException(ex, cardId);
        } finally {
            tx.end();
        }
    }

    @Override
    public Card storeCard(Card card, String copyConfigName, String login, String password) throws RemotingException {
        setSecurityContext(login, password);
        Card reloadedCard = null;
        Transaction tx = persistence.createTransaction();
        try {
            reloadedCard = persistenceTools.reloadEntity(card, "card-remote-store", false);
            if (reloadedCard == null) {
                reloadedCard = metadata.create(card.getClass());
            }
            // Comment creation by assignment is switched off for this thread during the copy and
            // store. The finally block switches it back on even when copying fails.
            createCommentByAssignment.processCommentCreatingForCurrentThread(false);
            try {
                EntityCopyConfig config = AppBeans.get(copyConfigName);
                // An unknown config name surfaces as IllegalStateException, which is not wrapped
                // in RemotingException, since only EntityCopyException is caught.
                if (config == null) {
                    throw new IllegalStateException("CopyConfig with name " + copyConfigName + " not found");
                }
                entityCopyAPI.copy(card, reloadedCard, config);
            } catch (EntityCopyException e) {
                throw new RemotingException(e, card.getId());
            }
            persistenceTools.store(reloadedCard, false);
            tx.commit();
        } finally {
            createCommentByAssignment.processCommentCreatingForCurrentThread(true);
            tx.end();
        }
        // Reached only when the transaction ended without an exception.
        log.info("Storing card " + card + " finished successfully");
        return reloadedCard;
    }

    @Override
    public boolean isHaveActiveScheduledTask(UUID cardId, String taskName, String login, String pass) throws RemotingException {
        setSecurityContext(login, pass);
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            int size = em.createQuery("select st from sys$ScheduledTask st " +
                    "where st.methodParamsXml like ?1 " +
                    "and st.methodName = ?2 " +
                    "and st.active = true")
                    .setParameter(2, taskName)
                    .setParameter(1, "%" + cardId.toString() + "%")
                    .getResultList().size();
            tx.commit();
            return size > 0;
        } catch (Exception ex) {
            throw new RemotingException(ex);
        } finally {
            tx.end();
        }
    }

    @Override
    public Card cancelProcess(Card card, String copyConfigName, String login, String password) throws RemotingException {
        setSecurityContext(login, password);
        Transaction tx = persistence.createTransaction();
        Card reloadedCard;
        try {
            reloadedCard = persistenceTools.reloadEntity(card, "card-remote-store", false);
            persistenceTools.store(reloadedCard, false);
            // A card without a jBPM process id is only stored, with no engine call.
            if (reloadedCard.getJbpmProcessId() != null) {
                wfEngineAPI.cancelProcess(reloadedCard);
            }
            persistenceTools.store(reloadedCard, false);
            tx.commit();
        } catch (Exception ex) {
            throw new RemotingException(ex, card.getId());
        } finally {
            tx.end();
        }
        log.info("Remote cancel card " + card + " finished successfully");
        return reloadedCard;
    }

    @Override
    public List<CardAttachment> getEmptyAttachments(final Card card, String login, String password) {
        setSecurityContext(login, password);

        ArrayList<CardAttachment> result = new ArrayList<CardAttachment>();
        List<CardAttachment> list = persistenceTools.getResultList("select a from wf$CardAttachment a " +
                "   where a.card.id = :card",
                Collections.<String, Object>singletonMap("card", card),
                metadata.getViewRepository().getView(CardAttachment.class, "card-remote-store")
        );

        for (CardAttachment attachment : list) {
            // fileExists opens and closes one stream per attachment, so the cost grows with the
            // number of attachments.
            if (!fileExists(attachment.getFile())) {
                result.add(attachment);
            }
        }
        return result;
    }

    @Override
    public boolean startProcess(final Card card, final String procCode, String login, String password) throws RemotingException {
        setSecurityContext(login, password);
        // Unlike the other methods, this one takes the current transaction from persistence rather
        // than creating a new one.
        Transaction tx = persistence.getTransaction();
        try {
        Card reloadedCard = reloadCard(card.getId());
        Proc proc = processInfoAPI.loadProcByCode(procCode, "card-remote-process-start");
        if (proc == null) {
            throw new RemotingException("Proc with code " + procCode + " not found", card.getId());
        }
        reloadedCard.setProc(proc);
        Proc activeProcess = findActiveProcess(card);
        if (activeProcess != null) {
            if (proc.equals(activeProcess)) {
                // This path skips the engine start, the commit and the cache update.
                return false;
            } else {
                throw new RemotingException("There is active process in " + card + ". Can not start another one", card.getId());
            }
        }

        CardProc cardProc = findCardProc(card, proc);

        if (cardProc == null) {
            cardProc = metadata.create(CardProc.class);
            cardProc.setCard(reloadedCard);
            cardProc.setProc(proc);
            cardProc.setActive(true);

            List<CardProc> cardProcs = reloadedCard.getProcs();
            // The procs collection can be null here, so a list is created and set on the card
            // first.
            if (cardProcs == null) {
                cardProcs = new ArrayList<>();
                reloadedCard.setProcs(cardProcs);
            }
            cardProcs.add(cardProc);
            persistenceTools.store(cardProc);
        }
        wfEngineAPI.startProcess(reloadedCard);
        tx.commit();
        // The cache is refreshed only after a successful commit. An exception skips the refresh,
        // and the transaction is still ended in finally.
        updateCardCache(reloadedCard);
        } finally {
            tx.end();
        }
        log.info("Process " + procCode + " on card" + card + " started");
        return true;
    }

    /**
     * Loads a card by id with soft deletion off, so soft-deleted cards are found too. It restores
     * the entity manager's previous soft-deletion setting before returning, and throws
     * RemotingException when no card has this id.
     */
    protected Card reloadCard(UUID id) throws RemotingException {
        EntityManager em = persistence.getEntityManager();
        boolean softDeletion = em.isSoftDeletion();
        em.setSoftDeletion(false);
        Card reloadedCard = em.find(Card.class, id);
        if (reloadedCard == null) {
            throw new RemotingException("Card with id - " + id + " not found");
        }
        em.setSoftDeletion(softDeletion);
        return reloadedCard;
    }

    @Override
    public String signalProcess(Card card, String signalName, String login, String password) throws RemotingException {
        setSecurityContext(login, password);
        Transaction tx = persistence.createTransaction();
        try {
            Card reloadedCard = reloadCard(card.getId());
            ExecutionService es = wfEngineAPI.getProcessEngine().getExecutionService();
            card = persistenceTools.reloadEntity(card, "_local");
            Execution execution = es.findExecutionById(card.getJbpmProcessId());
            if (execution != null) {
                es.signalExecutionById(execution.getId(), signalName);
            } else {
                throw new RemotingException("No active execution in card " + card, card.getId());
            }
            tx.commit();
            // The cache receives the instance from reloadCard, not the _local copy.
            updateCardCache(reloadedCard);
            log.info("Signal " + signalName + " on card" + card + " has been done");
            return card.getState();
        } catch (Exception ex) {
            log.error(ExceptionUtils.getStackTrace(ex));
            throw new RemotingException(ex, card.getId());
        } finally {
            tx.end();
        }
    }

    @Override
    public void cancelProcess(Card card, String login, String password) {
        setSecurityContext(login, password);
        Transaction tx = persistence.createTransaction();
        try {
            wfEngineAPI.cancelProcess(card);
            tx.commit();
        } finally {
            tx.end();
        }
        log.info("Process in card " + card + " has been canceled");
    }

    @Override
    public List<Card> getCards(String query, Map<String, Object> queryParams, String viewName, String login, String password) {
        setSecurityContext(login, password);

        Matcher matcher = Pattern.compile("\\w*\\$\\w*").matcher(query);
        if (matcher.find()) {
            String entityName = matcher.group();
            MetaClass metaClass = metadata.getSession().getClass(entityName);
            View view = metadata.getViewRepository().getView(metaClass, viewName);
            return persistenceTools.getResultList(query, queryParams, view);
        } else {
            throw new IllegalArgumentException("Entity name in query string not found: " + query);
        }
    }

    /**
     * Returns the link between this card and process, loaded with the _local view. The entities
     * are bound as the :card and :proc parameters that the query compares with ids.
     */
    protected CardProc findCardProc(Card card, Proc proc) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("proc", proc);
        params.put("card", card);
        return persistenceTools.getSingleResult("select cp from wf$CardProc cp " +
                "   where cp.card.id = :card " +
                "   and cp.proc.id = :proc",
                params, CardProc.class, "_local"
        );
    }

    /**
     * Looks up a process by its code with the card-remote-process-start view.
     */
    protected Proc findProcByCode(String procCode) {
        return persistenceTools.getSingleResult("select p from wf$Proc p " +
                "   where p.code = :code",
                Collections.<String, Object>singletonMap("code", procCode), Proc.class,
                "card-remote-process-start");
    }

    /**
     * Returns the process of the card's active CardProc link, if there is one.
     */
    protected Proc findActiveProcess(Card card) {
        return persistenceTools.getSingleResult("select cp.proc from wf$CardProc cp " +
                "   where cp.active = true " +
                "   and cp.card.id = :card",
                Collections.<String, Object>singletonMap("card", card), Proc.class, "_local"
        );
    }

    /**
     * Checks the login and password, then binds a session for that login to the current thread.
     * The first existing session with the same login is fetched and refreshed; otherwise a new
     * session is opened with system-user credentials for the login. Login failures surface as
     * unchecked RuntimeException, not RemotingException.
     */
    protected void setSecurityContext(String login, String password) {
        try {
            loginWorker.authenticate(new LoginPasswordCredentials(login, password));
        } catch (LoginException e) {
            throw new RuntimeException(e);
        }
        for (UserSessionEntity userSessionEntity : userSessionsAPI.getUserSessionInfo()) {
            if (login.equals(userSessionEntity.getLogin())) {
                UserSession userSession = userSessionsAPI.getAndRefresh(userSessionEntity.getId(), true);
                AppContext.setSecurityContext(new SecurityContext(userSession));
                return;
            }
        }
        try {
            UserSession userSession = loginWorker.login(new SystemUserCredentials(login)).getSession();
            AppContext.setSecurityContext(new SecurityContext(userSession));
        } catch (LoginException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A file counts as present when its stream opens. Only FileStorageException counts as missing,
     * while an IOException, such as one thrown when closing the stream, still counts as present.
     */
    protected boolean fileExists(FileDescriptor file) {
        try (InputStream ignored = fileStorageAPI.openStream(file)) {
            return true;
        } catch (FileStorageException e) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Passes the card as a one-element list under the items key to the CardCache controller.
     */
    protected void updateCardCache(Card card) {
        List<Card> items = Lists.newArrayList(card);
        ObjectsCacheController controller = cacheManagerAPI.getController("CardCache");
        Map<String, Object> params = Collections.<String, Object>singletonMap("items", items);
        controller.updateCache(params);
    }
}
