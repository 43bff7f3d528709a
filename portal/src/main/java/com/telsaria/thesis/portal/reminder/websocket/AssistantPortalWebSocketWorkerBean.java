/*
 * Keeps per-id groups of live Atmosphere connections for assistant clients and pushes pending
 * system statuses to them. addSession stores a connection under the shared lock and restarts a
 * per-id timer that, every 500 ms, reads the stored statuses for that id and broadcasts each
 * unsent system status to all of its connections. The two cleanup methods take the same lock with
 * tryLock, so they skip a run while it is held. They close connections whose id has no stored
 * status or that are cancelled, and they delete stored statuses that no longer match a live
 * connection. Status service calls run under a short-lived anonymous portal security context,
 * which is cleared in finally blocks.
 */
package com.telsaria.thesis.portal.reminder.websocket;

import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.portal.security.PortalSession;
import com.telsaria.cuba.portal.sys.security.DefaultPortalSessionFactory;
import com.telsaria.cuba.portal.sys.security.PortalSecurityContext;
import com.telsaria.thesis.core.app.AssistantWebSocketService;
import com.telsaria.thesis.core.entity.AssistantWebSocketStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.atmosphere.cpr.AtmosphereResource;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose maps and lock are static, so every instance shares one connection registry.
 */
@Component(AssistantPortalWebSocketWorkerBean.NAME)
public class AssistantPortalWebSocketWorkerBean {
    public static final String NAME = "thesis_AssistantPortalWebSocketWorker";
    private Log log = LogFactory.getLog(AssistantPortalWebSocketWorkerBean.class);

    /**
     * Monitor shared by every timer task of this bean, so only one status-push pass runs at a time
     * across all ids.
     */
    protected Object synchronizedObject = new Object();
    @Inject
    protected AssistantWebSocketService assistantWebSocketService;
    @Inject
    protected Metadata metadata;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected DefaultPortalSessionFactory defaultPortalSessionFactory;

    /**
     * Set once at startup. A missing property or any value other than "true" (case-insensitive)
     * leaves it false.
     */
    protected Boolean isWebSocketEnabled = false;
    /**
     * Outer key is the client id and inner key is the Atmosphere resource uuid. Both levels are
     * ConcurrentHashMaps, so notify and removeResource read them without taking sessionsLock.
     */
    protected static Map<String, Map<String, AtmosphereResource>> sessions = new ConcurrentHashMap<>();
    /**
     * Holds at most one timer per id, replaced on every addSession for that id.
     */
    protected static Map<String, Timer> timers = new ConcurrentHashMap<>();
    /**
     * Guards compound changes to sessions and timers made by addSession and the two cleanup
     * passes.
     */
    protected static final Lock sessionsLock = new ReentrantLock();

    @PostConstruct
    public void init() {
        isWebSocketEnabled = Boolean.parseBoolean(AppContext.getProperty("thesis.assistant.useWebSocket"));
    }

    /**
     * Delegates to the status service; login is not passed on.
     */
    public void updateAssistantStatus(String id, String login, String status) {
        assistantWebSocketService.updateAssistantStatus(id, status);
    }

    public void updateSystemStatus(String id, String login, String status) {
        assistantWebSocketService.updateSystemStatus(id, status);
    }

    /**
     * Registers a connection under id and then restarts the status timer for that id, all while
     * holding sessionsLock.
     */
    public void addSession(String id, String login, AtmosphereResource atmosphereResource) {
        try {
            // Polls the lock every 5 ms until it is acquired. On interrupt it logs at debug,
            // restores the interrupt flag and keeps polling.
            while (!sessionsLock.tryLock()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    log.debug(e.getMessage(), e);
                    Thread.currentThread().interrupt();
                }
            }

            // For a known id, remove followed by put swaps in the new resource for an entry with
            // the same uuid.
            if (sessions.containsKey(id)) {
                String uuid = atmosphereResource.uuid();
                if (uuid != null) {
                    sessions.get(id).remove(uuid);
                }
                sessions.get(id).put(uuid, atmosphereResource);
            } else {
                // The first connection for an id gets a fresh concurrent inner map.
                Map<String, AtmosphereResource> resources = new ConcurrentHashMap<>();
                resources.put(atmosphereResource.uuid(), atmosphereResource);
                sessions.put(id, resources);
            }

            // reset timer
            initializeStatusWebSocketTimer(id, login, atmosphereResource);
        } finally {
            sessionsLock.unlock();
        }
    }

    /**
     * Cancels and drops any running timer for id, creates a baseline status when none is stored,
     * and starts a new timer. The first run fires after 500 ms and then every 500 ms. It is called
     * with sessionsLock held.
     */
    protected void initializeStatusWebSocketTimer(String id, String login, AtmosphereResource atmosphereResource) {
        Timer timer = timers.get(id);
        if (timer != null) {
            timers.get(id).cancel();
            timers.remove(id);
        }
        // Checks only local statuses. The baseline record stores the connection uuid as its
        // session id, which the cleanup pass later matches against sessions.
        if (getStatusesByIds(id, false).isEmpty()) {
            createSynchStatus(id, login, atmosphereResource);
        }
        // Login "user" and id "42" give the thread name "Timer_user_42".
        timer = new Timer("Timer_" + login + "_" + id);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (synchronizedObject) {
                    try {
                        // Timer threads have no security context of their own, so each run
                        // installs an anonymous one and clears it in finally.
                        initAnonSecurityContext();
                        List<AssistantWebSocketStatus> statuses = getStatusesByIds(id, false);
                        for (AssistantWebSocketStatus status : statuses) {
                            // Only statuses that have a system status and an isNotified of exactly
                            // false are sent; a null isNotified is skipped. The flag is set on the
                            // returned entity only after at least one broadcast succeeds.
                            if (status.getSystemStatus() != null && BooleanUtils.isFalse(status.getIsNotified())) {
                                // The call is qualified because a bare notify inside the TimerTask
                                // would resolve to the anonymous class's inherited Object.notify.
                                if (AssistantPortalWebSocketWorkerBean.this.notify(id, status.getSystemStatus())) {
                                    status.setIsNotified(true);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Catching here keeps the Timer thread alive, because an exception
                        // escaping run would cancel the whole Timer.
                        log.debug(e.getMessage(), e);
                    } finally {
                        AppContext.setSecurityContext(null);
                    }
                }
            }
        };
        timer.schedule(timerTask, 500, 500);
        timers.put(id, timer);
    }

    /**
     * Creates the baseline status with three null status fields, the connection uuid, the current
     * time, a text dump of the connection state and the transport name.
     */
    protected void createSynchStatus(String id, String login, AtmosphereResource atmosphereResource) {
        assistantWebSocketService.createStatus(id, login, null, null, null, atmosphereResource.uuid(), timeSource.currentTimestamp(), getAdditionalInfo(atmosphereResource), atmosphereResource.transport().toString());
    }

    public List<AssistantWebSocketStatus> getStatusesByIds(String id, boolean useStatusesFromCluster) {
        return assistantWebSocketService.getStatusesById(id, useStatusesFromCluster);
    }

    /**
     * Periodic cleanup that returns at once when the feature is off or the lock is busy. Suppose
     * statuses exist only for id A while sessions holds A and B. Then B's connections are closed
     * and removed and B's timer is cancelled.
     */
    public void clearAndUpdateWebSocketSessionsInfo() {
        if (!isWebSocketEnabled()) return;
        if (!sessionsLock.tryLock())
            return;
        try {
            initAnonSecurityContext();
            try {

                List<AssistantWebSocketStatus> webSocketStatuses = assistantWebSocketService.getStatuses();
                List<String> removedSessions = new ArrayList<>();
                for (Map.Entry<String, Map<String, AtmosphereResource>> entry : sessions.entrySet()) {
                    boolean isRemoved = true;
                    for (AssistantWebSocketStatus entity : webSocketStatuses) {
                        if (entity.getUniqId().equals(entry.getKey())) {
                            isRemoved = false;
                            break;
                        }
                    }
                    if (isRemoved) {
                        removedSessions.add(entry.getKey());
                        stopAndRemoveAtmosphereResources(entry.getKey(), entry.getValue().values());
                    }
                }
                for (String key : removedSessions) {
                    sessions.remove(key);
                    timers.get(key).cancel();
                    timers.remove(key);
                }

                // Runs after dropped ids are gone, so main statuses belonging to those ids are
                // also deleted.
                for (AssistantWebSocketStatus entity : webSocketStatuses) {
                    if (BooleanUtils.isTrue(entity.getMain()))   //Remove main statuses without a live session
                        if (!sessions.keySet().contains(entity.getUniqId()) || !sessions.get(entity.getUniqId()).containsKey(entity.getSessionID()))
                            assistantWebSocketService.removeStatusesBySessionID(entity.getSessionID());
                }

            } catch (Exception ex) {
                // Any failure is logged with this fixed text, and the rest of the pass is skipped.
                log.warn("Portal session is null");
            }
        } finally {
            AppContext.setSecurityContext(null);
            sessionsLock.unlock();
        }
    }

    /**
     * Closes and removes only cancelled connections. Ids and timers stay, so an id whose
     * connections are all cancelled keeps an empty inner map and a running timer.
     */
    public void clearSessions() {
        if (!isWebSocketEnabled()) return;
        if (!sessionsLock.tryLock())
            return;
        try {
            initAnonSecurityContext();
            for (Map.Entry<String, Map<String, AtmosphereResource>> entry : sessions.entrySet()) {
                // Cancelled resources are gathered first and removed only after the scan of the
                // inner map ends.
                List<AtmosphereResource> listDeleted = new ArrayList<>();
                Map<String, AtmosphereResource> atmosphereResourceMap = entry.getValue();
                for (AtmosphereResource internalKey : atmosphereResourceMap.values()) {
                    if (internalKey.isCancelled()) {
                        listDeleted.add(internalKey);
                    }
                }
                stopAndRemoveAtmosphereResources(entry.getKey(), listDeleted);
            }
        } catch (Exception ex) {
            log.warn("Portal session is null");
        } finally {
            AppContext.setSecurityContext(null);
            sessionsLock.unlock();
        }
    }

    /**
     * Removes each given resource from the inner map of key and closes it, which also deletes its
     * stored statuses. key must be present in sessions.
     */
    protected void stopAndRemoveAtmosphereResources(String key, Collection<AtmosphereResource> listDeleted) {
        for (AtmosphereResource atmosphereResource : listDeleted) {
            sessions.get(key).remove(atmosphereResource.uuid());
            closeAtmosphereResource(atmosphereResource);
        }
    }

    /**
     * Works without sessionsLock. It removes the uuid from the first inner map that holds it and
     * leaves the id entry and its timer in place. The resource is closed only when it was found
     * and isClosed is false.
     */
    public void removeResource(AtmosphereResource atmosphereResource, boolean isClosed) {
        try {
            initAnonSecurityContext();
            if (atmosphereResource == null) {
                return;
            }
            boolean isNotRemoved = false;
            String uuid = atmosphereResource.uuid();
            // Iterates over a snapshot list of the inner maps.
            List<Map<String, AtmosphereResource>> maps = new ArrayList<>(sessions.values());
            for (Map<String, AtmosphereResource> map : maps) {
                if (map == null) continue;
                if (map.keySet().contains(uuid)) {
                    map.remove(uuid);
                    // isNotRemoved becomes true exactly when a uuid was found and removed.
                    isNotRemoved = true;
                    break;
                }
            }
            if (isNotRemoved && !isClosed) {
                closeAtmosphereResource(atmosphereResource);
            }
        } finally {
            AppContext.setSecurityContext(null);
        }
    }

    /**
     * Returns the live values view of the inner map, so removals through it change sessions.
     * Returns null for an unknown id.
     */
    public Collection<AtmosphereResource> getAtmosphereResources(String id) {
        return sessions.containsKey(id) ? sessions.get(id).values() : null;
    }

    /**
     * Broadcasts to each connection of id in turn and waits up to 2000 ms for each. It returns
     * true if at least one broadcast completed. Connections that fail or time out are closed and
     * then dropped from the id's map.
     */
    public boolean notify(String id, String data) {
        boolean isNotified = false;
        Collection<AtmosphereResource> atmosphereResourceList = getAtmosphereResources(id);
        if (atmosphereResourceList != null) {
            List<AtmosphereResource> resources = new ArrayList<>();
            for (AtmosphereResource resource : atmosphereResourceList) {
                if (resource != null) {
                    try {
                        Future future = resource.getBroadcaster().broadcast(data, resource);

                        //waiting for broadcasting is complete
                        future.get(2000, TimeUnit.MILLISECONDS);
                        isNotified = true;

                    } catch (Exception e) {
                        log.debug(e.getMessage(), e);
                        resources.add(resource);
                        closeAtmosphereResource(resource);
                    }
                }
            }
            // removeAll on the values view deletes these entries from the inner map.
            atmosphereResourceList.removeAll(resources);
        }
        return isNotified;
    }

    /**
     * Installs a portal session created with null arguments as the current thread's security
     * context. Callers in this code reset it with setSecurityContext(null).
     */
    public void initAnonSecurityContext() {
        PortalSession session = defaultPortalSessionFactory.createPortalSession(null, null);
        AppContext.setSecurityContext(new PortalSecurityContext(session));
    }

    public Boolean isWebSocketEnabled() {
        return isWebSocketEnabled;
    }

    /**
     * Deletes stored statuses keyed by the connection uuid before resuming and closing it. An
     * IOException is logged at debug and swallowed.
     */
    protected void closeAtmosphereResource(AtmosphereResource atmosphereResource) {
        try {
            assistantWebSocketService.removeStatusesBySessionID(atmosphereResource.uuid());
            atmosphereResource.resume();
            atmosphereResource.close();
        } catch (IOException e) {
            log.debug(e.getMessage(), e);
        }
    }

    /**
     * Yields three lines, for example "Canceled: false\nResumed: false\nSuspended: true\n".
     */
    protected String getAdditionalInfo(AtmosphereResource atmosphereResource) {
        return "Canceled: " + atmosphereResource.isCancelled() + "\n"
                + "Resumed: " + atmosphereResource.isResumed() + "\n"
                + "Suspended: " + atmosphereResource.isSuspended() + "\n";
    }
}
