package com.telsaria.thesis.core.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.cuba.core.app.cache.CacheUpdateMessage;
import com.telsaria.cuba.core.app.cache.ObjectsCacheController;
import com.telsaria.cuba.core.app.cache.ObjectsCacheManagerAPI;
import com.telsaria.cuba.core.app.ClusterListenerAdapter;
import com.telsaria.thesis.core.hazelcast.cache.HazelcastObjectsCache;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Gives the Hazelcast instances of the caches by name (created on first use) and tells the other cluster
 * nodes what a cache reload changed, so their caches apply the same change.
 */
@Component("thesis_HazelcastManager")
public class HazelcastManager {

    @Inject
    protected ClusterManagerAPI clusterManager;

    @Inject
    protected ObjectsCacheManagerAPI cacheManager;

    @PostConstruct
    public void init() {
        clusterManager.addListener(CacheUpdateMessage.class, new ClusterListenerAdapter<CacheUpdateMessage>() {
            @Override
            public void receive(CacheUpdateMessage message) {
                ObjectsCacheController controller = cacheManager.getController(message.getCacheName());
                if (controller instanceof HazelcastObjectsCache) {
                    ((HazelcastObjectsCache) controller).updateCache(message);
                }
            }
        });
    }

    public HazelcastInstance getInstance(String instanceName) {
        HazelcastInstance instance = Hazelcast.getHazelcastInstanceByName(instanceName);
        if (instance == null) {
            Config config = new Config(instanceName);
            instance = Hazelcast.getOrCreateHazelcastInstance(config);
        }
        return instance;
    }

    public void sendCacheUpdateMessage(String cacheName, Collection<?> itemsToRemove, Collection<?> itemsToAdd) {
        clusterManager.send(new CacheUpdateMessage(cacheName, new ArrayList<>(itemsToRemove), new ArrayList<>(itemsToAdd)));
    }
}
