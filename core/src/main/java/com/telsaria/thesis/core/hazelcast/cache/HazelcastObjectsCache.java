/*
 * Keeps a named set of entities in a Hazelcast map that is shared across the cluster, and exposes
 * that set to the platform's objects-cache manager. A full refresh loads every item through the
 * Loader and replaces the map contents. It also records timing statistics that getStatistics later
 * averages. Partial updates either reload the given items and broadcast the change, or apply a
 * received update message directly. When storeItemsUpdateTs is on, Spring map-entry events keep
 * per-key timestamps of adds, updates and recent removals. Queries and counts run as Hazelcast
 * predicates and aggregators. The variants based on commons-collections predicates throw.
 */
package com.telsaria.thesis.core.hazelcast.cache;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.telsaria.bali.datastruct.Pair;
import com.telsaria.cuba.core.app.cache.CacheSelector;
import com.telsaria.cuba.core.app.cache.CacheStatistics;
import com.telsaria.cuba.core.app.cache.CacheUpdateMessage;
import com.telsaria.cuba.core.app.cache.ObjectsCacheController;
import com.telsaria.cuba.core.app.cache.ObjectsCacheInstance;
import com.telsaria.cuba.core.app.cache.ObjectsCacheManagerAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.hazelcast.HazelcastConfig;
import com.telsaria.thesis.core.hazelcast.HazelcastManager;
import com.telsaria.thesis.core.hazelcast.Loader;
import com.telsaria.thesis.core.hazelcast.listener.HazelcastMapEntryAddedEvent;
import com.telsaria.thesis.core.hazelcast.listener.HazelcastMapEntryRemovedEvent;
import com.telsaria.thesis.core.hazelcast.listener.HazelcastMapEntryUpdatedEvent;
import com.hazelcast.aggregation.impl.CountAggregator;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.query.Predicate;
import com.hazelcast.query.Predicates;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.event.EventListener;

public class HazelcastObjectsCache implements ObjectsCacheInstance, ObjectsCacheController {

    private static Log log = LogFactory.getLog(HazelcastObjectsCache.class);

    protected String name;

    protected Loader loader;

    /**
     * Off by default: while false, the three entry listeners ignore every event, and both
     * timestamp maps stay empty apart from what refresh clears.
     */
    protected boolean storeItemsUpdateTs = false;

    protected Date lastUpdateTime;
    protected long lastUpdateDuration;
    /**
     * Holds at most the last ten refresh durations in milliseconds, oldest first, and
     * getStatistics averages them.
     */
    protected List<Long> updateDurations = new ArrayList<>(10);

    /**
     * Maps a map key to the time-source millis of the last add or update event seen for it; it is
     * a concurrent map because listener threads write to it while readers call
     * getItemsUpdateTsMap.
     */
    protected Map<Object, Long> itemsUpdateTsMap = Maps.newConcurrentMap();
    /**
     * Maps a UUID key to its removal time; Guava drops each entry three minutes after it was
     * written, so only recent removals are reported.
     */
    protected Cache<UUID, Long> recentlyRemovedItems = CacheBuilder.newBuilder()
            .expireAfterWrite(3, TimeUnit.MINUTES)
            .build();

    @Inject
    protected ObjectsCacheManagerAPI managerAPI;

    @Inject
    protected HazelcastManager hazelcastManager;

    @Inject
    protected Configuration configuration;

    @Inject
    protected TimeSource timeSource;

    /**
     * Resolves the Hazelcast instance by the configured name on every call rather than keeping a
     * reference.
     */
    protected HazelcastInstance getCacheInstance() {
        HazelcastConfig hc = configuration.getConfig(HazelcastConfig.class);
        return hazelcastManager.getInstance(hc.getInstanceName());
    }

    @Override
    public ObjectsCacheInstance getCache() {
        return this;
    }

    @Override
    public void reloadCache() {
        refresh();
    }

    public Loader getLoader() {
        return loader;
    }

    public void setLoader(Loader loader) {
        this.loader = loader;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Registers this cache with the manager as a side effect, so managerAPI must already be
     * injected when the name is set.
     */
    public void setName(String name) {
        this.name = name;
        managerAPI.registerCache(this);
        managerAPI.registerController(this);
    }

    public boolean isStoreItemsUpdateTs() {
        return storeItemsUpdateTs;
    }

    public void setStoreItemsUpdateTs(boolean storeItemsUpdateTs) {
        this.storeItemsUpdateTs = storeItemsUpdateTs;
    }

    protected String getMapName() {
        return getName();
    }

    /**
     * Does nothing unless isValidState passes; otherwise it replaces the whole map with a fresh
     * load and records how long that took.
     */
    public void refresh() {
        if (isValidState()) {
            HazelcastInstance hi = getCacheInstance();

            long startTime = timeSource.currentTimeMillis();

            List<? extends Entity> items = loader.load();

            // Builds the new contents locally first, so a failing loader.load leaves the shared
            // map untouched.
            Map<Object, Entity> tmpMap = new HashMap<>(items.size());
            for (Entity item : items) {
                tmpMap.put(item.getId(), item);
            }

            // Old timestamps are dropped because every entry is about to be removed and re-added.
            itemsUpdateTsMap.clear();
            recentlyRemovedItems.invalidateAll();

            IMap<Object, Entity> map = hi.getMap(getMapName());
            // The intersection cast makes the match-all lambda Serializable so Hazelcast can ship
            // it to cluster members.
            map.removeAll((Predicate & Serializable) __ -> true);

            map.putAll(tmpMap);

            long endTime = timeSource.currentTimeMillis();
            lastUpdateTime = new Date(endTime);
            lastUpdateDuration = endTime - startTime;
            // Trims to a window of ten: on the eleventh refresh the oldest duration is removed
            // before the new one is added.
            if (updateDurations.size() >= 10) {
                updateDurations.remove(0);
            }
            updateDurations.add(lastUpdateDuration);
        }
    }

    /**
     * Reloads the entities listed under the "items" key. Each entity the loader returns is written
     * to the map. Each requested entity whose id was not returned is removed. The removed and
     * loaded sets are then broadcast under this cache's name.
     */
    @Override
    public void updateCache(Map<String, Object> params) {
        HazelcastInstance hi = getCacheInstance();
        IMap map = hi.getMap(getMapName());

        List<Entity> itemsToUpdate = (List<Entity>) params.get("items");
        List<? extends Entity> loadedList = loader.load(itemsToUpdate);

        Set<Object> loadedIdsSet = new HashSet<>();
        for (Entity item : loadedList) {
            map.set(item.getId(), item);
            loadedIdsSet.add(item.getId());
        }

        // Holds the loaded entities themselves rather than their ids, as the payload for the
        // broadcast.
        Set<Object> loadedSet = Sets.newHashSet(loadedList);
        Set<Object> toRemove = Sets.newHashSet();

        for (Entity entity : itemsToUpdate) {
            if (!loadedIdsSet.contains(entity.getId())) {
                map.remove(entity.getId());
                toRemove.add(entity);
            }
        }

        hazelcastManager.sendCacheUpdateMessage(getName(), toRemove, loadedSet);
    }

    /**
     * A name or loader that is not set logs an error, while an application that has not started
     * fails quietly.
     */
    protected boolean isValidState() {
        if (StringUtils.isEmpty(name)) {
            log.error("Not set name for ObjectsCache instance");
            return false;
        }
        if (!AppContext.isStarted()) {
            return false;
        }
        if (loader == null) {
            log.error("Not set cache loader for ObjectsCache:" + name);
            return false;
        }
        return true;
    }

    @Override
    public CacheStatistics getStatistics() {
        IMap<UUID, Entity> entityMap = getCacheInstance().getMap(getMapName());

        CacheStatistics stats = new CacheStatistics(this);
        stats.setObjectsCount(entityMap.size());
        stats.setLastUpdateTime(lastUpdateTime);
        stats.setLastUpdateDuration(lastUpdateDuration);

        // Null entries are skipped. For example, the durations 100, 200 and 301 sum to 601, and
        // 601 / 3 = 200.33, which rounds to 200; with no durations the average stays 0.
        double durationSumm = 0;
        int durationsCount = 0;
        long averageDurationTime = 0;
        for (Long updateDuration : updateDurations) {
            if (updateDuration != null) {
                durationSumm += updateDuration;
                durationsCount++;
            }
        }
        if (durationsCount > 0) {
            averageDurationTime = Math.round(durationSumm / durationsCount);
        }
        stats.setAverageUpdateDuration(averageDurationTime);

        return stats;
    }

    /**
     * Hazelcast filters on the map, and only the matching values are returned.
     */
    public <T extends Entity> Collection<T> execute(Predicate predicate) {
        IMap<UUID, T> entityMap = getCacheInstance().getMap(getMapName());
        return entityMap.values(predicate);
    }

    /**
     * Returns only the keys whose entries match the predicate.
     */
    public Collection<UUID> selectIds(Predicate predicate) {
        IMap<UUID, ?> entityMap = getCacheInstance().getMap(getMapName());
        return entityMap.keySet(predicate);
    }

    /**
     * The commons-collections selector and predicate overloads cannot be run against the Hazelcast
     * map, so they throw.
     */
    public Collection execute(CacheSelector cacheSelector) {
        throw new UnsupportedOperationException("Operation 'execute' is not supported by hazelcast");
    }

    @Override
    public int count(org.apache.commons.collections4.Predicate... selectors) {
        throw new UnsupportedOperationException("Operation 'count' is not supported by hazelcast");
    }

    public Pair<Integer, Integer> count(Collection<org.apache.commons.collections4.Predicate> selectors,
                                        org.apache.commons.collections4.Predicate amplifyingSelector) {
        throw new UnsupportedOperationException("Operation 'count' is not supported by hazelcast");
    }

    public int count(Predicate... selectors) {
        IMap<UUID, Entity> entitiesMap = getCacheInstance().getMap(getMapName());
        return countConjunction(entitiesMap, selectors);
    }

    /**
     * The selectors are joined with AND and counted by Hazelcast's CountAggregator, whose long
     * result is narrowed to int.
     */
    protected int countConjunction(IMap<UUID, Entity> entitiesMap, Predicate ... selectors) {
        Preconditions.checkNotNull(selectors);

        Predicate predicate = Predicates.and(selectors);
        CountAggregator<Map.Entry<UUID, Entity>> countAggregator = new CountAggregator();
        long count = entitiesMap.aggregate(countAggregator, predicate);
        return (int) count;
    }

    /**
     * Applies a received update without reloading anything. Removals run before additions, so an
     * entity listed in both ends up present. Non-entity items are ignored.
     */
    public void updateCache(CacheUpdateMessage msg) {
        if (!isValidState()) {
            return;
        }

        Collection<Object> itemsToRemove = msg.getItemsToRemove();
        Collection<Object> itemsToAdd = msg.getItemsToAdd();

        HazelcastInstance hi = getCacheInstance();
        IMap map = hi.getMap(getMapName());

        if (CollectionUtils.isNotEmpty(itemsToRemove)) {
            for (Object toRemove : itemsToRemove) {
                if (toRemove instanceof Entity) {
                    map.remove(((Entity) toRemove).getId());
                }
            }
        }

        if (CollectionUtils.isNotEmpty(itemsToAdd)) {
            for (Object toAdd : itemsToAdd) {
                if (toAdd instanceof Entity) {
                    map.set(((Entity) toAdd).getId(), toAdd);
                }
            }
        }
    }


    /**
     * Events for other maps or with tracking off are ignored; an add or update stamps the key and
     * clears any recent-removal record for a UUID key.
     */
    @EventListener
    public void mapItemAdded(HazelcastMapEntryAddedEvent event) {
        if (storeItemsUpdateTs && getMapName().equals(event.getMapName())) {
            Object key = event.getEntryEvent().getKey();
            itemsUpdateTsMap.put(key, timeSource.currentTimeMillis());
            if (key instanceof UUID) {
                recentlyRemovedItems.invalidate(key);
            }
        }
    }

    @EventListener
    public void mapItemUpdated(HazelcastMapEntryUpdatedEvent event) {
        if (storeItemsUpdateTs && getMapName().equals(event.getMapName())) {
            Object key = event.getEntryEvent().getKey();
            itemsUpdateTsMap.put(key, timeSource.currentTimeMillis());
            if (key instanceof UUID) {
                recentlyRemovedItems.invalidate(key);
            }
        }
    }

    @EventListener
    public void mapItemRemoved(HazelcastMapEntryRemovedEvent event) {
        // A removal drops the key's update stamp; only UUID keys are recorded as recently removed,
        // since that cache is typed by UUID.
        if (storeItemsUpdateTs && getMapName().equals(event.getMapName())) {
            Object key = event.getEntryEvent().getKey();
            itemsUpdateTsMap.remove(key);
            if (key instanceof UUID) {
                recentlyRemovedItems.put((UUID) key, timeSource.currentTimeMillis());
            }
        }
    }

    /**
     * Returns the live concurrent map, not a copy, so callers see later listener changes.
     */
    public Map<Object, Long> getItemsUpdateTsMap() {
        return itemsUpdateTsMap;
    }

    /**
     * Guava's asMap is a live view, so entries vanish from it as they expire.
     */
    public Map<UUID, Long> getRecentlyRemovedItemsTsMap() {
        return recentlyRemovedItems.asMap();
    }
}
