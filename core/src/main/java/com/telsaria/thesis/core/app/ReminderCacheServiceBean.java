/*
 * Keeps up to 100 key/value pairs in memory, evicting the least recently used pair, and mirrors
 * each change to the other cluster nodes. push and pop update the local map and then broadcast an
 * UpdateCacheMsg. A listener registered at injection applies incoming PUSH and POP messages to
 * this node's map. The synchronized methods and the listener blocks lock the same bean instance,
 * so the local and the remote updates never interleave on the map.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.app.ClusterListenerAdapter;
import com.telsaria.cuba.core.app.ClusterManagerAPI;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("docflow_ReminderCacheService")
public class ReminderCacheServiceBean implements ReminderCacheService {
    /**
     * Serves as both the map's initial capacity and the most entries it may hold.
     */
    protected static final int CACHE_SIZE = 100;
    protected ClusterManagerAPI clusterManager;
    /**
     * The true argument puts the map in access order, so both get and put move an entry to the
     * newest end. Once 100 entries exist, putting a new key evicts the one touched longest ago. A
     * remote PUSH counts as an access too.
     */
    protected final Map<Object, Object> cacheMap = new LinkedHashMap<Object, Object>(CACHE_SIZE, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    @Inject
    public void setClusterManager(ClusterManagerAPI clusterManager) {
        // The listener is added when the cluster manager is injected, so remote updates reach this
        // node from that point on.
        this.clusterManager = clusterManager;
        clusterManager.addListener(UpdateCacheMsg.class, new ClusterListenerAdapter<UpdateCacheMsg>() {
            @Override
            public void receive(UpdateCacheMsg message) {
                switch (message.operation) {
                    case PUSH: {
                        // Locks on the outer bean, the same monitor that push and pop hold, rather
                        // than on the anonymous listener.
                        synchronized (ReminderCacheServiceBean.this) { cacheMap.put(message.key, message.value); }
                        break;
                    }
                    case POP: {
                        synchronized (ReminderCacheServiceBean.this) { cacheMap.remove(message.key); }
                        break;
                    }
                    // Any other operation value is ignored.
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public synchronized void push(Object key, Object elem) {
        cacheMap.put(key, elem);
        // Other nodes store the same key and value through the listener, with the same 100-entry
        // eviction.
        clusterManager.send(new UpdateCacheMsg(Operation.PUSH, key, elem));
    }

    @Override
    public synchronized Object pop(Object key) {
        // Returns null if the key is absent or was evicted. The POP is broadcast even in that
        // case, so the key is also dropped on other nodes.
        Object result = cacheMap.get(key);
        cacheMap.remove(key);
        clusterManager.send(new UpdateCacheMsg(Operation.POP, key));
        return result;
    }

    /**
     * Carries one change between nodes. value stays null for POP, which uses the two-argument
     * constructor.
     */
    private static class UpdateCacheMsg implements Serializable {
        private Operation operation;
        private Object key;
        private Object value;

        public UpdateCacheMsg(Operation operation, Object key) {
            this.operation = operation;
            this.key = key;
        }

        public UpdateCacheMsg(Operation operation, Object key, Object value) {
            this(operation, key);
            this.value = value;
        }
    }

    private enum Operation {
        PUSH, POP
    }
}
