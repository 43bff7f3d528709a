/*
 * Keeps a cluster-wide registry of assistant web-socket statuses keyed by unique id, held in one
 * static copy-on-write list per node. Local methods create, update or remove entries in that list
 * and then broadcast the change as an ADD, UPDATE or REMOVE message. The listener registered in
 * init applies messages from other nodes without sending them again, so each change travels one
 * hop from the node that made it. Entries created on this node are flagged main and received
 * copies are not; most queries return only main entries unless the caller asks for cluster copies.
 * Only creation takes the per-id lock, while updates and removals run unlocked.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.app.ClusterListenerAdapter;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.entity.AssistantWebSocketStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(AssistantWebSocketWorker.NAME)
public class AssistantWebSocketWorkerBean implements AssistantWebSocketWorker {

    /**
     * Message states, compared with equals in the listener; any other string is ignored there.
     */
    public final static String REMOVE = "REMOVE";
    public final static String UPDATE = "UPDATE";
    public final static String ADD = "ADD";

    /**
     * Checked in list order, so a backslash wins over "@": "CORP\jdoe" gives "jdoe", and "x@y"
     * gives "y", the part after the separator.
     */
    public final static List<String> DOMAIN_SEPARATORS = Arrays.asList("\\", "@");
    protected Log log = LogFactory.getLog(AssistantWebSocketWorkerBean.class);

    @Inject
    protected ClusterManagerAPI clusterManager;

    @Inject
    protected Metadata metadata;

    /**
     * Static and copy-on-write, so iteration never throws on concurrent changes; each add or
     * remove copies the whole list.
     */
    protected static List<AssistantWebSocketStatus> statuses = new CopyOnWriteArrayList<>();

    @PostConstruct
    public void init() {
        // Registered once per bean instance; until init has run, this node does not apply changes
        // broadcast by others.
        clusterManager.addListener(
                WebSocketStatusChangedMsg.class, new ClusterListenerAdapter<WebSocketStatusChangedMsg>() {
            @Override
            public void receive(WebSocketStatusChangedMsg message) {
                if (ADD.equals(message.state)) {
                    // Copies from other nodes are marked non-main, so local-only queries skip
                    // them.
                    message.status.setMain(false);
                    statuses.add(message.status);
                } else if (UPDATE.equals(message.state)) {
                    // UPDATE matches on uniqId only and copies just four fields, so the local
                    // copy's login, session id, start date, transport and main flag stay as they
                    // were.
                    boolean isContainStatus = false;
                    for (AssistantWebSocketStatus socketIntegrationStatus : statuses) {
                        if (socketIntegrationStatus.getUniqId().equals(message.status.getUniqId())) {
                            socketIntegrationStatus.setAssistantStatus(message.status.getAssistantStatus());
                            socketIntegrationStatus.setSystemStatus(message.status.getSystemStatus());
                            socketIntegrationStatus.setActionName(message.status.getActionName());
                            socketIntegrationStatus.setIsNotified(message.status.getIsNotified());
                            isContainStatus = true;
                            break;
                        }
                    }
                    // An UPDATE for an unknown id is added as a non-main copy, which covers a node
                    // that missed the first ADD.
                    if (!isContainStatus) {
                        message.status.setMain(false);
                        statuses.add(message.status);
                    }
                } else if (REMOVE.equals(message.state)) {
                    // Only the first entry with the same uniqId is dropped; if none matches,
                    // remove(null) leaves the list unchanged.
                    AssistantWebSocketStatus removedStatus = null;
                    for (AssistantWebSocketStatus status : statuses) {
                        if (status.getUniqId().equals(message.status.getUniqId())) {
                            removedStatus = status;
                            break;
                        }
                    }
                    statuses.remove(removedStatus);
                }
            }
        });
    }

    /**
     * One lock per status id, created on first use and never removed.
     */
    protected final static Map<String, Lock> sessionsLock = new ConcurrentHashMap<>();

    /**
     * Two threads creating the same id run one after the other, so the second one checks contains
     * after the first has added its entry. If no equal entry exists, the new status is added as
     * main and broadcast once as ADD.
     */
    @Override
    public AssistantWebSocketStatus createStatus(String id, String login, String actionName, String systemStatus, String assistantStatus, String sessionID, Date startDate, String additionalInfo, String transportName) {
        AssistantWebSocketStatus socketIntegrationStatus;
        try {
            // putIfAbsent is atomic, so every thread gets the same lock for an id.
            if (!sessionsLock.containsKey(id)) {
                sessionsLock.putIfAbsent(id, new ReentrantLock());
            }
            // The cast holds because this method is the only place that puts locks into the map.
            ReentrantLock lock = (ReentrantLock) sessionsLock.get(id);
            // Polls every 5 ms rather than blocking; an interrupt is logged, the flag is set
            // again, and polling goes on.
            while (!lock.tryLock()) {
                try {
                    Thread.currentThread().sleep(5);
                } catch (InterruptedException e) {
                    log.debug(e.getMessage(), e);
                    Thread.currentThread().interrupt();
                }
            }
            socketIntegrationStatus = new AssistantWebSocketStatus();
            socketIntegrationStatus.setLogin(login);
            socketIntegrationStatus.setActionName(actionName);
            socketIntegrationStatus.setSystemStatus(systemStatus);
            socketIntegrationStatus.setAssistantStatus(assistantStatus);
            socketIntegrationStatus.setUniqId(id);
            socketIntegrationStatus.setSessionID(sessionID);
            socketIntegrationStatus.setBeginSessionDate(startDate);
            socketIntegrationStatus.setAdditionalInfo(additionalInfo);
            socketIntegrationStatus.setTransport(transportName);
            socketIntegrationStatus.setMain(true);
            // Whether the status already exists depends on AssistantWebSocketStatus.equals; a
            // match returns the existing object and marks it main without sending a new ADD.
            if (statuses.contains(socketIntegrationStatus)) {
                // The loop does not break, so if several equal entries exist, each one is set main
                // and the last one becomes the returned object.
                for (AssistantWebSocketStatus status : statuses) {
                    if (socketIntegrationStatus.equals(status)) {
                        socketIntegrationStatus = status;
                        status.setMain(true);
                    }
                }
            } else {
                statuses.add(socketIntegrationStatus);
                clusterManager.send(new WebSocketStatusChangedMsg(socketIntegrationStatus, ADD));
            }
        } finally {
            // Unlocks the lock mapped to id, which is the one acquired above.
            sessionsLock.get(id).unlock();
        }
        return socketIntegrationStatus;
    }

    @Override
    public void updateAssistantStatus(String id, String assistantStatus) {
        // A null or empty id is ignored, and nothing is sent.
        if (StringUtils.isEmpty(id)) {
            return;
        }
        // getWebSocketStatus ignores the main flag, so a copy received from another node can also
        // be changed and re-broadcast from here.
        AssistantWebSocketStatus socketIntegrationStatus = getWebSocketStatus(statuses, id);
        // The assistant status is only changed once a system status has been set.
        if (socketIntegrationStatus != null && socketIntegrationStatus.getSystemStatus() != null) {
            socketIntegrationStatus.setAssistantStatus(assistantStatus);
            // The whole object is sent, but receivers copy only the assistant status, system
            // status, action name and notified flag.
            clusterManager.send(new WebSocketStatusChangedMsg(socketIntegrationStatus, UPDATE));
        }
    }

    @Override
    public void updateSystemStatus(String id, String systemStatus) {
        if (StringUtils.isEmpty(id)) {
            return;
        }
        AssistantWebSocketStatus socketIntegrationStatus = getWebSocketStatus(statuses, id);
        if (socketIntegrationStatus != null) {
            // Unlike updateAssistantStatus, this has no precondition on existing values, and a
            // null systemStatus is stored as given.
            socketIntegrationStatus.setSystemStatus(systemStatus);
            clusterManager.send(new WebSocketStatusChangedMsg(socketIntegrationStatus, UPDATE));
        }
    }

    @Override
    public void updateStatus(String id, String login, String actionName, String systemStatus, String assistantStatus) {
        // Cluster broadcasting is on by default.
        updateStatus(id, login, actionName, systemStatus, assistantStatus, true);
    }

    @Override
    public void updateStatus(String id, String login, String actionName, String systemStatus, String assistantStatus, boolean isCluster) {
        if (StringUtils.isEmpty(id)) {
            return;
        }
        AssistantWebSocketStatus socketIntegrationStatus = getWebSocketStatus(statuses, id);
        if (socketIntegrationStatus != null) {
            socketIntegrationStatus.setSystemStatus(systemStatus);
            socketIntegrationStatus.setAssistantStatus(assistantStatus);
            socketIntegrationStatus.setActionName(actionName);
            // A non-empty system status clears the notified flag so the change is reported again.
            if (!StringUtils.isEmpty(systemStatus))
                socketIntegrationStatus.setIsNotified(false);
            // With isCluster false, only this node changes; other nodes keep the old values until
            // a later UPDATE for this id reaches them.
            if (isCluster)
                clusterManager.send(new WebSocketStatusChangedMsg(socketIntegrationStatus, UPDATE));
        }
    }

    @Override
    public void removeStatuses(String id) {
        List<AssistantWebSocketStatus> socketIntegrationStatus = getStatusesById(id);
        // Only statuses marked main on this node are removed; each removal is then sent to the
        // other nodes.
        statuses.removeAll(socketIntegrationStatus);
        for (AssistantWebSocketStatus status : socketIntegrationStatus) {
            clusterManager.send(new WebSocketStatusChangedMsg(status, REMOVE));
        }
    }

    @Override
    public void removeStatusesBySessionID(String id) {
        // Only main entries on this node are matched, so copies from other nodes are removed only
        // through the REMOVE messages.
        List<AssistantWebSocketStatus> socketIntegrationStatus = getStatusesBySessionId(id);
        statuses.removeAll(socketIntegrationStatus);
        for (AssistantWebSocketStatus status : socketIntegrationStatus) {
            clusterManager.send(new WebSocketStatusChangedMsg(status, REMOVE));
        }
    }

    @Override
    public List<AssistantWebSocketStatus> getStatusesBySessionId(String id) {
        // A null id gives an empty list, and entries received from other nodes never match here.
        List<AssistantWebSocketStatus> matchingStatuses = new ArrayList<>();
        if (id != null) {
            for (AssistantWebSocketStatus status : statuses) {
                if (id.equals(status.getSessionID()) && BooleanUtils.isTrue(status.getMain())) {
                    matchingStatuses.add(status);
                }
            }
        }
        return matchingStatuses;
    }

    @Override
    public List<AssistantWebSocketStatus> getStatusesById(String id) {
        return getStatusesById(id, false);
    }

    @Override
    public List<AssistantWebSocketStatus> getStatusesById(String id, boolean useStatusesFromCluster) {
        List<AssistantWebSocketStatus> matchingStatuses = new ArrayList<>();
        if (id != null) {
            for (AssistantWebSocketStatus status : statuses) {
                if (id.equals(status.getUniqId())) {
                    // With useStatusesFromCluster true, copies from other nodes are returned as
                    // well.
                    if (useStatusesFromCluster || BooleanUtils.isTrue(status.getMain())) {
                        matchingStatuses.add(status);
                    }
                }
            }
        }
        return matchingStatuses;
    }

    @Override
    public List<AssistantWebSocketStatus> getStatusesByLogin(String login) {
        // Compares against logins on this node only.
        return getStatusesByLogin(login, false);
    }

    @Override
    public List<AssistantWebSocketStatus> getStatusesByLogin(String login, boolean useStatusesFromCluster) {
        List<AssistantWebSocketStatus> matchingStatuses = new ArrayList<>();
        if (login != null) {
            for (AssistantWebSocketStatus status : statuses) {
                // Both sides are stripped of their domain, so "CORP\jdoe" matches a stored "jdoe".
                // Each stored login must be non-null, because loginWithoutDomain calls contains on
                // it.
                if (loginWithoutDomain(login).equals(loginWithoutDomain(status.getLogin()))) {
                    if (useStatusesFromCluster || BooleanUtils.isTrue(status.getMain())) {
                        matchingStatuses.add(status);
                    }
                }
            }
        }
        return matchingStatuses;
    }

    /**
     * Keeps the text after the first occurrence of the first separator found; a login with neither
     * separator is returned unchanged.
     */
    protected String loginWithoutDomain(String login){
        for (String separator : DOMAIN_SEPARATORS) {
            if (login.contains(separator)) {
                return StringUtils.substringAfter(login, separator);
            }
        }
        return login;
    }

    @Override
    public List<AssistantWebSocketStatus> getStatuses() {
        // Returns the live shared list, not a copy.
        return statuses;
    }

    /**
     * The parameter shadows the static field, and callers pass that field.
     */
    private AssistantWebSocketStatus getWebSocketStatus(List<AssistantWebSocketStatus> statuses, String login) {
        AssistantWebSocketStatus socketIntegrationStatus = null;
        for (AssistantWebSocketStatus status : statuses) {
            // Despite the parameter name, this compares against the unique id; the first match
            // wins.
            if (login.equals(status.getUniqId())) {
                socketIntegrationStatus = status;
                break;
            }
        }
        return socketIntegrationStatus;
    }

    /**
     * Carries the full status object and one of ADD, UPDATE or REMOVE, so AssistantWebSocketStatus
     * must be serializable for the cluster to send it.
     */
    private static class WebSocketStatusChangedMsg implements Serializable {
        private AssistantWebSocketStatus status;
        private String state;

        public WebSocketStatusChangedMsg(AssistantWebSocketStatus status, String state) {
            this.status = status;
            this.state = state;
        }
    }

}
