/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.EntityStatistics;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.persistence.DbmsType;
import org.springframework.stereotype.Component;

import javax.inject.Inject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entity statistics (sys$EntityStatistics): the number of instances of each entity and the thresholds
 * the client tiers choose their lists and lookups by; kept in a cache read from the database.
 */
@Component(PersistenceManager.NAME)
public class PersistenceManager {

    public static final String NAME = "cuba_PersistenceManager";

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    protected volatile Map<String, EntityStatistics> statisticsCache;

    /** The statistics by entity name, read from the database on first use. */
    protected synchronized Map<String, EntityStatistics> getStatisticsCache() {
        if (statisticsCache == null) {
            Map<String, EntityStatistics> cache = new ConcurrentHashMap<>();
            List<EntityStatistics> list = persistence.callInTransaction(em ->
                    em.createQuery("select s from sys$EntityStatistics s", EntityStatistics.class).getResultList());
            for (EntityStatistics statistics : list)
                cache.put(statistics.getName(), statistics);
            statisticsCache = cache;
        }
        return statisticsCache;
    }

    public synchronized void flushStatisticsCache() {
        statisticsCache = null;
    }

    /** Sets the statistics of an entity (a null value leaves that figure as it is), creating them where there are none. */
    public synchronized EntityStatistics enterStatistics(String name, Long instanceCount, Integer fetchUI,
                                                         Integer maxFetchUI, Integer lazyCollectionThreshold,
                                                         Integer lookupScreenThreshold) {
        Transaction tx = persistence.createTransaction();
        EntityStatistics statistics;
        try {
            EntityManager em = persistence.getEntityManager();
            List<EntityStatistics> list = em.createQuery("select s from sys$EntityStatistics s where s.name = :name",
                    EntityStatistics.class).setParameter("name", name).getResultList();
            if (list.isEmpty()) {
                statistics = metadata.create(EntityStatistics.class);
                statistics.setName(name);
                em.persist(statistics);
            } else {
                statistics = list.get(0);
            }
            if (instanceCount != null)
                statistics.setInstanceCount(instanceCount);
            if (fetchUI != null)
                statistics.setFetchUI(fetchUI);
            if (maxFetchUI != null)
                statistics.setMaxFetchUI(maxFetchUI);
            if (lazyCollectionThreshold != null)
                statistics.setLazyCollectionThreshold(lazyCollectionThreshold);
            if (lookupScreenThreshold != null)
                statistics.setLookupScreenThreshold(lookupScreenThreshold);
            tx.commit();
        } finally {
            tx.end();
        }
        flushStatisticsCache();
        return statistics;
    }

    /** Counts the instances of the entity in the database and keeps the number in its statistics. */
    public void refreshStatisticsForEntity(String name) {
        Long count = persistence.callInTransaction(em ->
                (Long) em.createQuery("select count(e) from " + name + " e").getSingleResult());
        enterStatistics(name, count, null, null, null, null);
    }

    public boolean useLazyCollection(String entityName) {
        EntityStatistics es = getStatisticsCache().get(entityName);
        return es != null && es.getInstanceCount() != null && es.getLazyCollectionThreshold() != null
                && es.getInstanceCount() > es.getLazyCollectionThreshold();
    }

    public boolean useLookupScreen(String entityName) {
        EntityStatistics es = getStatisticsCache().get(entityName);
        return es != null && es.getInstanceCount() != null && es.getLookupScreenThreshold() != null
                && es.getInstanceCount() > es.getLookupScreenThreshold();
    }

    public int getFetchUI(String entityName) {
        EntityStatistics es = getStatisticsCache().get(entityName);
        return es != null && es.getFetchUI() != null ? es.getFetchUI() : 10000;
    }

    public int getMaxFetchUI(String entityName) {
        EntityStatistics es = getStatisticsCache().get(entityName);
        return es != null && es.getMaxFetchUI() != null ? es.getMaxFetchUI() : 50000;
    }

    public String getDbmsType() {
        return DbmsType.getType();
    }
}
