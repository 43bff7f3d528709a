/*
 * Holds a per-session "has messages" flag in a local Guava cache and keeps the caches of all
 * cluster nodes in step. An update writes locally and then broadcasts a SessionMessageInfo, and a
 * listener registered at injection time writes incoming messages into the same cache. The listener
 * also serialises the whole cache as state for transfer between nodes and rebuilds it from that
 * state. Each entry expires ten minutes after its last write on each node.
 */
package com.telsaria.thesis.core.app;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.telsaria.cuba.core.app.ClusterListener;
import com.telsaria.cuba.core.app.ClusterManagerAPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component("thesis_SessionMessagesCheckCache")
public class SessionMessagesCheckCacheBean implements SessionMessagesCheckCache {

    /**
     * Expiry is counted from the last put, so a received message or a restored state restarts the
     * ten minutes for that session.
     */
    protected Cache<UUID, SessionMessageInfo> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build();

    protected ClusterManagerAPI clusterManager;

    protected Log log = LogFactory.getLog(SessionMessagesCheckCacheBean.class);

    public Boolean hasMessages(UUID sessionId) {
        SessionMessageInfo sessionMessageInfo = cache.getIfPresent(sessionId);
        // An absent or expired entry and a null value both read as false.
        return sessionMessageInfo != null && BooleanUtils.isTrue(sessionMessageInfo.value);
    }

    @Override
    public void update(UUID sessionId, Boolean value) {
        SessionMessageInfo sessionMessageInfo = new SessionMessageInfo(sessionId, value);
        cache.put(sessionId, sessionMessageInfo);
        // The local write comes first, so this node sees the new value even if sending fails.
        clusterManager.send(sessionMessageInfo);
    }

    /**
     * Setter injection registers the listener, so update must not be called before the cluster
     * manager has been set.
     */
    @Inject
    public void setClusterManager(ClusterManagerAPI clusterManager) {
        this.clusterManager = clusterManager;
        this.clusterManager.addListener(SessionMessageInfo.class, new ClusterListener<SessionMessageInfo>() {
            @Override
            public void receive(SessionMessageInfo message) {
                cache.put(message.sessionId, message);
            }

            // The format is an int count followed by that many serialised SessionMessageInfo
            // objects; an empty cache gives a zero-length array rather than a stream header.
            public byte[] getState() {
                Map<UUID, SessionMessageInfo> cacheMap = cache.asMap();
                if (cacheMap.isEmpty()) {
                    return new byte[0];
                } else {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try {
                        ObjectOutputStream oos = new ObjectOutputStream(bos);
                        oos.writeInt(cacheMap.size());
                        for (SessionMessageInfo smi : cacheMap.values()) {
                            oos.writeObject(smi);
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    return bos.toByteArray();
                }
            }

            public void setState(byte[] state) {
                // Null or zero-length state, which getState produces for an empty cache, leaves
                // the cache untouched.
                if (state == null || state.length == 0) {
                    return;
                }
                ByteArrayInputStream bis = new ByteArrayInputStream(state);
                try {
                    ObjectInputStream ois = new ObjectInputStream(bis);
                    int size = ois.readInt();
                    for (int i = 0; i < size; i++) {
                        SessionMessageInfo smi = (SessionMessageInfo) ois.readObject();
                        // Each restored entry goes through receive, so it is stored with a fresh
                        // expiry time.
                        receive(smi);
                    }
                } catch (IOException | ClassNotFoundException e) {
                    // Read errors are logged, not thrown; entries restored before the failure stay
                    // in the cache.
                    log.error("Error receiving state", e);
                }
            }
        });
    }

    /**
     * Must stay Serializable: both the cluster messages and the state bytes are written with Java
     * object serialisation.
     */
    static class SessionMessageInfo implements Serializable {

        final UUID sessionId;

        final Boolean value;

        SessionMessageInfo(UUID sessionId, Boolean value) {
            this.sessionId = sessionId;
            this.value = value;
        }
    }
}
