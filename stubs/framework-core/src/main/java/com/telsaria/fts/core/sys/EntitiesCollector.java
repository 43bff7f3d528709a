/* Stand-in for the framework (fts core tier): the loader of instances to reindex, written from the project's callers. */
package com.telsaria.fts.core.sys;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.fts.global.FtsConfig;

import java.util.List;

/**
 * Loads the next batch (fts.reindexBatchSize) of instances (or only their ids) of an entity to queue for
 * indexing; with excludeFromQueue, the instances already in the queue are skipped. A prototype bean
 * ("fts_EntitiesCollector") taking the meta-class; runs in the caller's transaction.
 */
public class EntitiesCollector {

    public static final String NAME = "fts_EntitiesCollector";

    protected final MetaClass metaClass;
    protected boolean excludeFromQueue;
    protected boolean idOnly;

    public EntitiesCollector(MetaClass metaClass) {
        this.metaClass = metaClass;
    }

    public void setExcludeFromQueue(boolean excludeFromQueue) {
        this.excludeFromQueue = excludeFromQueue;
    }

    public void setIdOnly(boolean idOnly) {
        this.idOnly = idOnly;
    }

    @SuppressWarnings("unchecked")
    public List<Object> loadResults() {
        Query query = AppBeans.get(Persistence.class).getEntityManager().createQuery(getQueryString());
        if (excludeFromQueue) {
            query.setParameter("entityName", metaClass.getName());
        }
        query.setMaxResults(AppBeans.get(Configuration.class).getConfig(FtsConfig.class).getReindexBatchSize());
        return query.getResultList();
    }

    protected String getQueryString() {
        String query = "select " + (idOnly ? "e.id" : "e") + " from " + metaClass.getName() + " e";
        if (excludeFromQueue) {
            query += " where e.id not in (select q.entityId from sys$FtsQueue q where q.entityName = :entityName)";
        }
        return query;
    }
}
