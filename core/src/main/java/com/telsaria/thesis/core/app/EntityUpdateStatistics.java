/*
 * Keeps, per metaclass name, the time of the latest recorded update and shares that time across
 * cluster nodes. A local update stores the current time for a tracked name and sends a
 * serializable message through the cluster manager. Listeners feed received messages into
 * updateStatisticInCluster, which only moves a stored time forward. Readers get 0 for names with
 * no entry.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.app.ClusterListenerAdapter;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.cuba.core.global.TimeSource;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;

public class EntityUpdateStatistics {

    /**
     * These are the names whose updates get recorded. updateStatisticForEntity dereferences this
     * set, so it must be supplied through setMetaClassNames before the first update.
     */
    protected Set<String> metaClassNames;

    protected ConcurrentMap<String, Long> entityUpdateStatistic = new ConcurrentHashMap<>();

    @Inject
    protected TimeSource timeSource;

    protected ClusterManagerAPI clusterManager;


    private static class UpdateEntityStatisticMsg implements Serializable {

        private static final long serialVersionUID = -5158096823700332627L;

        private String metaClassName;
        private long timestamp;

        public UpdateEntityStatisticMsg(String metaClassName, long timestamp) {
            this.metaClassName = metaClassName;
            this.timestamp = timestamp;
        }
    }

    @Inject
    public void setClusterManager(ClusterManagerAPI clusterManager) {
        this.clusterManager = clusterManager;
        // Registering the listener here ties it to injection, so each received message of this
        // type goes to updateStatisticInCluster.
        clusterManager.addListener(UpdateEntityStatisticMsg.class,
                new ClusterListenerAdapter<UpdateEntityStatisticMsg>() {
                    @Override
                    public void receive(UpdateEntityStatisticMsg message) {
                        updateStatisticInCluster(message);
                    }
                });
    }

    public long getEntityUpdateTimestamp(String metaClassName) {
        Long timestamp = entityUpdateStatistic.get(metaClassName);
        return (timestamp == null) ? 0L : timestamp;
    }

    public void updateStatisticForEntity(String metaClassName) {
        if(metaClassNames.contains(metaClassName)) {
            long currentTimeMillis = timeSource.currentTimeMillis();
            // The local path overwrites the stored time unconditionally, unlike the cluster path,
            // which keeps the larger time.
            entityUpdateStatistic.put(metaClassName, currentTimeMillis);
            clusterManager.send(new UpdateEntityStatisticMsg(metaClassName, currentTimeMillis));
        }
    }

    public Set<String> getMetaClassNames() {
        return metaClassNames;
    }

    public void setMetaClassNames(Set<String> metaClassNames) {
        this.metaClassNames = metaClassNames;
    }

    /**
     * Synchronized so that received messages apply one at a time. Local puts do not take this
     * lock, so the compare-and-replace loop below still guards against them.
     */
    protected synchronized void updateStatisticInCluster(UpdateEntityStatisticMsg message) {
        if (message.metaClassName != null) {
            Long timestamp = entityUpdateStatistic.get(message.metaClassName);
            if (timestamp == null) {
                entityUpdateStatistic.putIfAbsent(message.metaClassName, message.timestamp);
            }
            Long oldValue = entityUpdateStatistic.get(message.metaClassName);
            if (oldValue != null &&  message.timestamp > oldValue) {
                // Retries the replace until it succeeds or another write has stored a time newer
                // than the message. For example, with 100 stored and a message of 150, a local put
                // of 160 makes the replace fail; the reread gives 160, 150 >= 160 is false, and
                // the loop stops with 160 kept.
                do {
                    if (entityUpdateStatistic.replace(message.metaClassName, oldValue, message.timestamp)) break;
                    oldValue = entityUpdateStatistic.get(message.metaClassName);
                } while (message.timestamp >= oldValue);
            }
        }
    }
}
