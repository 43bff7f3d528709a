package com.telsaria.thesis.core.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MapAttributeConfig;
import com.hazelcast.config.SerializerConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.cuba.core.app.cache.CacheUpdateMessage;
import com.telsaria.cuba.core.app.cache.ObjectsCacheController;
import com.telsaria.cuba.core.app.cache.ObjectsCacheManagerAPI;
import com.telsaria.cuba.core.app.ClusterListenerAdapter;
import com.telsaria.thesis.core.appfolders.hazelcast.PredicatesSerializableFactory;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.hazelcast.cache.HazelcastObjectsCache;
import com.telsaria.thesis.core.hazelcast.extractors.SecRoleIdsExtractor;
import com.telsaria.thesis.core.hazelcast.serialiazers.TsUserHazelcastSerializer;
import com.telsaria.thesis.core.sys.TransactionListener;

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
            instance = Hazelcast.getOrCreateHazelcastInstance(createConfig(instanceName));
        }
        return instance;
    }

    /**
     * The node's own instance, which joins no other (neither by multicast nor by TCP members): the other nodes learn a
     * cache's changes from the cluster messages. It knows the card predicates' factory, the user serializer and the
     * user cache's role ids ("roleIds[any]").
     */
    protected Config createConfig(String instanceName) {
        Config config = new Config(instanceName);
        config.setClassLoader(getClass().getClassLoader());
        config.setProperty("hazelcast.phone.home.enabled", "false");
        JoinConfig join = config.getNetworkConfig().getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(false);
        config.getSerializationConfig()
                .addDataSerializableFactory(PredicatesSerializableFactory.FACTORY_ID, new PredicatesSerializableFactory())
                .addSerializerConfig(new SerializerConfig().setTypeClass(TsUser.class)
                        .setImplementation(new TsUserHazelcastSerializer()));
        config.getMapConfig(TransactionListener.USER_CACHE)
                .addMapAttributeConfig(new MapAttributeConfig("roleIds", SecRoleIdsExtractor.class.getName()));
        return config;
    }

    public void sendCacheUpdateMessage(String cacheName, Collection<?> itemsToRemove, Collection<?> itemsToAdd) {
        clusterManager.send(new CacheUpdateMessage(cacheName, new ArrayList<>(itemsToRemove), new ArrayList<>(itemsToAdd)));
    }
}
