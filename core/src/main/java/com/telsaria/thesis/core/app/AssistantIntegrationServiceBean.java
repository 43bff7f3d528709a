/*
 * Keeps three pieces of in-memory state for assistant integration and shares changes with other
 * cluster nodes through the cluster manager: a list of statuses, a list of waiting (session id,
 * action name) identifiers that gate status creation, and a five-minute cache that flags a
 * card/user pair whose attachment was changed. The public methods change local state and then send
 * a message, and the listeners registered in init apply the same change when such a message
 * arrives. Status and identifier additions and removals, and card marks, are sent; clearing a card
 * mark in isCardChangedInOffice is not. The attachment cache also takes part in cluster state
 * transfer through getState and setState.
 */
package com.telsaria.thesis.core.app;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;
import com.telsaria.bali.datastruct.Pair;
import com.telsaria.cuba.core.app.ClusterListenerAdapter;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.global.AssistantIntegrationStatus;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * Bean simply for storing integration status
 */
@Component("thesis_AssistantIntegrationService")
public class AssistantIntegrationServiceBean implements AssistantIntegrationService {

    protected final Log log = LogFactory.getLog("thesis_AssistantIntegrationService");

    /**
     * These values go into a message's state field, and receivers compare them with equals, so a
     * message with any other state value is ignored.
     */
    public final static String REMOVE = "REMOVE";
    public final static String ADD = "ADD";

    @Inject
    protected ClusterManagerAPI clusterManager;

    /**
     * Copy-on-write lists let listener threads and service callers read and change the lists at
     * the same time; each loop walks a snapshot, so removing inside a loop throws no
     * ConcurrentModificationException.
     */
    protected List<AssistantIntegrationStatus> assistantIntegrationStatuses = new CopyOnWriteArrayList<>();

    /**
     * Each entry is a one-entry map from session id to action name; duplicates are allowed, and
     * each removal drops only one copy.
     */
    protected List<Map<String, String>> waitingIdentifiers = new CopyOnWriteArrayList<>();
    /**
     * Entries expire five minutes after their last write, so a card mark that is not checked
     * within that time reads as unchanged.
     */
    protected Cache<Pair<Card, User>, Attachment> cardChangedInOffice = CacheBuilder.newBuilder()
            .expireAfterWrite(5L, TimeUnit.MINUTES).build();

    @PostConstruct
    public void init() {
        clusterManager.addListener(AttachmentChangedMsg.class, new ClusterListenerAdapter<AttachmentChangedMsg>() {
            @Override
            public void receive(AttachmentChangedMsg message) {
                // A received mark overwrites any local entry for the same card and user and
                // restarts its five-minute expiry.
                cardChangedInOffice.put(new Pair<>(message.card, message.user), message.attachment);
            }

            @Override
            public byte[] getState() {
                // Copies the live cache view into a plain HashMap, so a stable snapshot of a
                // standard map type is serialized.
                Map<Pair<Card, User>, Attachment> cache = Maps.newHashMap(cardChangedInOffice.asMap());
                if (cache.isEmpty()) {
                    return super.getState();
                } else {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ObjectOutputStream oos;
                    try {
                        oos = new ObjectOutputStream(bos);
                        oos.writeObject(cache);
                    } catch (IOException e) {
                        log.error("Error serializing", e);
                        // setState skips an empty array, so a failed serialization leaves the
                        // receiving node's cache as it was.
                        return new byte[0];
                    }
                    return bos.toByteArray();
                }
            }

            @Override
            public void setState(byte[] state) {
                // ArrayUtils.isEmpty is true for both null and zero length, which covers the empty
                // array returned when serialization fails.
                if (ArrayUtils.isEmpty(state)) {
                    return;
                }
                ByteArrayInputStream bis = new ByteArrayInputStream(state);
                ObjectInputStream ois;
                Map<Pair<Card, User>, Attachment> cache;
                try {
                    ois = new ObjectInputStream(bis);
                    // The cast is unchecked, and a payload of another type throws
                    // ClassCastException, which is caught and logged below. putAll merges into the
                    // existing entries rather than replacing them, and each merged entry gets a
                    // fresh five-minute expiry.
                    cache = (Map<Pair<Card, User>, Attachment>) ois.readObject();
                    cardChangedInOffice.putAll(cache);
                } catch (Exception e) {
                    log.error("Error deserializing", e);
                }
            }
        });
        clusterManager.addListener(StatusChangedMsg.class, new ClusterListenerAdapter<StatusChangedMsg>() {
            @Override
            public void receive(StatusChangedMsg message) {
                if (ADD.equals(message.state)) {
                    // A received ADD appends the sender's copy of the status without checking for
                    // duplicates.
                    assistantIntegrationStatuses.add(message.status);
                } else if (REMOVE.equals(message.state)) {
                    AssistantIntegrationStatus removedStatus = null;
                    for (AssistantIntegrationStatus assistantIntegrationStatus : assistantIntegrationStatuses) {
                        // Matches on session id and action name rather than on the object, because
                        // the received status is a deserialized copy and not an element of this
                        // list.
                        if (message.status.getSessionId().equals(assistantIntegrationStatus.getSessionId())
                                && message.status.getActionName().equals(assistantIntegrationStatus.getActionName())) {
                            removedStatus = assistantIntegrationStatus;
                            break;
                        }
                    }
                    // If nothing matched, removedStatus is null and remove(null) leaves the list
                    // unchanged.
                    assistantIntegrationStatuses.remove(removedStatus);
                }
            }
        });
        clusterManager.addListener(WaitingIdentifierChangedMsg.class, new ClusterListenerAdapter<WaitingIdentifierChangedMsg>() {
            @Override
            public void receive(WaitingIdentifierChangedMsg message) {
                if (ADD.equals(message.state)) {
                    waitingIdentifiers.add(Collections.singletonMap(message.sessionId, message.actionName));
                } else if (REMOVE.equals(message.state)) {
                    for (Map<String, String> identifier : waitingIdentifiers) {
                        if (identifier.containsKey(message.sessionId)
                                && message.actionName.equals(identifier.get(message.sessionId))) {
                            // Only the first match is removed; the loop breaks straight after.
                            waitingIdentifiers.remove(identifier);
                            break;
                        }
                    }
                }
            }
        });
    }

    @Override
    public AssistantIntegrationStatus getStatus(String sessionId, String actionName) {
        // Returns the first match in insertion order, or null if there is none. A null sessionId
        // or actionName throws NullPointerException.
        for (AssistantIntegrationStatus assistantIntegrationStatus : assistantIntegrationStatuses) {
            if (sessionId.equals(assistantIntegrationStatus.getSessionId())
                    && actionName.equals(assistantIntegrationStatus.getActionName())) {
                return assistantIntegrationStatus;
            }
        }
        return null;
    }

    @Override
    public AssistantIntegrationStatus createStatus(String sessionId, String actionName, String statusName, String statusValue) {
        // A status is created only while a matching waiting identifier exists, so
        // addWaitingIdentifier must be called first; otherwise null is returned and nothing is
        // sent. The identifier is not used up, so repeated calls add repeated statuses.
        for (Map<String, String> identifier : waitingIdentifiers) {
            if (identifier.containsKey(sessionId)
                    && actionName.equals(identifier.get(sessionId))) {
                AssistantIntegrationStatus assistantIntegrationStatus = new AssistantIntegrationStatus();
                assistantIntegrationStatus.setSessionId(sessionId);
                assistantIntegrationStatus.setActionName(actionName);
                assistantIntegrationStatus.setStatusName(statusName);
                assistantIntegrationStatus.setValue(statusValue);
                assistantIntegrationStatuses.add(assistantIntegrationStatus);
                clusterManager.send(new StatusChangedMsg(assistantIntegrationStatus, ADD));
                return assistantIntegrationStatus;
            }
        }
        return null;
    }

    @Override
    public boolean removeStatus(String sessionId, String actionName) {
        AssistantIntegrationStatus matchingStatus = null;
        // Only the first match is removed here, and each receiver removes its own first match with
        // the same session id and action name.
        for (AssistantIntegrationStatus assistantIntegrationStatus : assistantIntegrationStatuses) {
            if (sessionId.equals(assistantIntegrationStatus.getSessionId())
                    && actionName.equals(assistantIntegrationStatus.getActionName())) {
                matchingStatus = assistantIntegrationStatus;
                break;
            }
        }
        if (matchingStatus != null) {
            clusterManager.send(new StatusChangedMsg(matchingStatus, REMOVE));
        }
        // When nothing matched, no message is sent and remove(null) returns false, so the result
        // tells the caller whether a status existed.
        return assistantIntegrationStatuses.remove(matchingStatus);
    }

    @Override
    public void addWaitingIdentifier(String sessionId, String actionName) {
        // The pair is recorded locally before the message goes out, and it may duplicate a pair
        // that is already present.
        waitingIdentifiers.add(Collections.singletonMap(sessionId, actionName));
        clusterManager.send(new WaitingIdentifierChangedMsg(sessionId, actionName, ADD));
    }

    @Override
    public void removeWaitingIdentifier(String sessionId, String actionName) {
        for (Map<String, String> identifier : waitingIdentifiers) {
            if (identifier.containsKey(sessionId)
                    && actionName.equals(identifier.get(sessionId))) {
                // Only the first match is removed; the loop breaks straight after.
                waitingIdentifiers.remove(identifier);
                // The REMOVE message is sent only when a local match was found.
                clusterManager.send(new WaitingIdentifierChangedMsg(sessionId, actionName, REMOVE));
                break;
            }
        }
    }

    @Override
    public void markCardAsChangedInOffice(Card card, User user, Attachment attachment) {
        // Overwrites any earlier attachment for the same card and user and restarts its expiry.
        cardChangedInOffice.put(new Pair<>(card, user), attachment);
        clusterManager.send(new AttachmentChangedMsg(card, user, attachment));
    }

    @Override
    public boolean isCardChangedInOffice(Card card, User user) {
        Pair<Card, User> key = new Pair<>(card, user);
        Attachment attachment = cardChangedInOffice.getIfPresent(key);
        // The mark can be read once: a mark followed by two checks gives true, then false. The
        // invalidation stays local, so other nodes keep their copy until it expires or is checked
        // there.
        cardChangedInOffice.invalidate(key);
        return attachment != null;
    }

    /**
     * The message classes are Serializable so the cluster manager can carry them; the enclosing
     * listeners read their private fields directly.
     */
    private static class AttachmentChangedMsg implements Serializable {
        private Card card;
        private User user;
        private Attachment attachment;

        public AttachmentChangedMsg(Card card, User user, Attachment attachment) {
            this.card = card;
            this.user = user;
            this.attachment = attachment;
        }
    }

    private static class StatusChangedMsg implements Serializable {
        /**
         * Receivers add the whole object on ADD but use only its session id and action name on
         * REMOVE.
         */
        private AssistantIntegrationStatus status;
        private String state;

        public StatusChangedMsg(AssistantIntegrationStatus status, String state) {
            this.status = status;
            this.state = state;
        }
    }

    private static class WaitingIdentifierChangedMsg implements Serializable {
        private String sessionId;
        private String actionName;
        private String state;

        public WaitingIdentifierChangedMsg(String sessionId, String actionName, String state) {
            this.sessionId = sessionId;
            this.actionName = actionName;
            this.state = state;
        }
    }
}
