/* Stand-in for the framework (fts core tier): the full-text index manager, written from the project's callers. */
package com.telsaria.fts.core.app;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FtsChangeType;
import com.telsaria.cuba.core.entity.FtsQueue;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.fts.core.sys.DirectoryProvider;
import com.telsaria.fts.core.sys.EntitiesCollector;
import com.telsaria.fts.core.sys.EntityDescr;
import com.telsaria.fts.core.sys.EntityDescrsManager;
import com.telsaria.fts.core.sys.IndexWriterProvider;
import com.telsaria.fts.core.sys.LuceneIndexer;
import com.telsaria.fts.global.FtsConfig;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.IndexWriter;

import javax.inject.Inject;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/**
 * Manages the full-text index: indexes the queued changes (processQueue, a scheduled task), queues whole
 * entities for reindexing (reindexEntity at once, reindexAll batch by batch through reindexNextBatch) and
 * evaluates the searchableIf/searchables scripts of the descriptions. One writer at a time (writeLock).
 */
public class FtsManager implements FtsManagerAPI {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Authentication authentication;

    @Inject
    protected Scripting scripting;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected EntityDescrsManager entityDescrsManager;

    @Inject
    protected FtsSenderBean ftsSender;

    @Inject
    protected DirectoryProvider directoryProvider;

    @Inject
    protected IndexWriterProvider indexWriterProvider;

    @Inject
    protected LuceneIndexer luceneIndexer;

    protected FtsConfig ftsConfig;

    protected final Queue<String> reindexEntitiesQueue = new ConcurrentLinkedQueue<>();
    protected final ReentrantLock writeLock = new ReentrantLock();
    protected final ReentrantLock reindexLock = new ReentrantLock();
    protected volatile boolean writing;
    protected volatile boolean reindexing;

    @Inject
    public void setConfiguration(Configuration configuration) {
        ftsConfig = configuration.getConfig(FtsConfig.class);
    }

    protected boolean isApplicationContextStarted() {
        return AppContext.isStarted();
    }

    public boolean tryStartWriting() {
        boolean locked = writeLock.tryLock();
        if (locked) {
            writing = true;
        }
        return locked;
    }

    public void endWriting() {
        writing = false;
        writeLock.unlock();
    }

    /** Indexes the next records of the queue (fts.indexingBatchSize) and removes them; returns how many. */
    public int processQueue() {
        if (!isApplicationContextStarted() || !ftsConfig.getEnabled() || !tryStartWriting()) {
            return 0;
        }
        try {
            authentication.begin();
            try {
                return persistence.callInTransaction(em -> {
                    List<FtsQueue> records = em.createQuery(
                            "select q from sys$FtsQueue q where q.fake is null or q.fake = false order by q.createTs",
                            FtsQueue.class)
                            .setMaxResults(ftsConfig.getIndexingBatchSize())
                            .getResultList();
                    if (records.isEmpty()) {
                        return 0;
                    }
                    try (IndexWriter writer = indexWriterProvider.getIndexWriter()) {
                        for (FtsQueue record : records) {
                            luceneIndexer.indexEntity(record.getEntityName(), record.getEntityId(),
                                    FtsChangeType.valueOf(record.getChangeType()), writer);
                            em.remove(record);
                        }
                    } catch (IOException e) {
                        throw new RuntimeException("Unable to write the full-text index", e);
                    }
                    return records.size();
                });
            } finally {
                authentication.end();
            }
        } finally {
            endWriting();
        }
    }

    /** Merges the index segments. */
    public void optimize() {
        if (!tryStartWriting()) {
            return;
        }
        try (IndexWriter writer = indexWriterProvider.getIndexWriter()) {
            writer.forceMerge(1);
        } catch (IOException e) {
            throw new RuntimeException("Unable to optimize the full-text index", e);
        } finally {
            endWriting();
        }
    }

    @Override
    public int reindexEntity(String entityName) {
        MetaClass metaClass = metadata.getClassNN(entityName);
        EntityDescr descr = entityDescrsManager.getDescrByMetaClass(metaClass);
        if (descr == null) {
            return 0;
        }
        return persistence.callInTransaction(em -> {
            int count = 0;
            int[] loaded = {0};
            do {
                count += enqueueNextBatch(em, metaClass, descr, loaded);
            } while (loaded[0] >= ftsConfig.getReindexBatchSize());
            ftsSender.emptyFakeQueue(metaClass.getName());
            return count;
        });
    }

    @Override
    public void reindexAll() {
        for (String entityName : entityDescrsManager.getDescrByNameMap().keySet()) {
            if (!reindexEntitiesQueue.contains(entityName)) {
                reindexEntitiesQueue.add(entityName);
            }
        }
    }

    /** Queues the next batch of the entity at the head of the reindex queue; returns how many were queued. */
    public int reindexNextBatch() {
        if (!isApplicationContextStarted() || !ftsConfig.getEnabled() || reindexEntitiesQueue.isEmpty()
                || !reindexLock.tryLock()) {
            return 0;
        }
        try {
            authentication.begin();
            reindexing = true;
            MetaClass metaClass = metadata.getClassNN(reindexEntitiesQueue.element());
            EntityDescr descr = entityDescrsManager.getDescrByMetaClass(metaClass);
            if (descr == null) {
                reindexEntitiesQueue.remove();
                return 0;
            }
            return persistence.callInTransaction(em -> {
                int[] loaded = {0};
                int count = enqueueNextBatch(em, metaClass, descr, loaded);
                if (loaded[0] < ftsConfig.getReindexBatchSize()) {
                    reindexEntitiesQueue.remove();
                    ftsSender.emptyFakeQueue(metaClass.getName());
                }
                return count;
            });
        } finally {
            reindexing = false;
            reindexLock.unlock();
            authentication.end();
        }
    }

    /**
     * Loads the next instances not yet queued; queues those passing searchableIf and leaves a fake record
     * for the others so the next batch skips them.
     */
    protected int enqueueNextBatch(EntityManager em, MetaClass metaClass, EntityDescr descr, int[] loaded) {
        EntitiesCollector collector = AppBeans.getPrototype(EntitiesCollector.NAME, metaClass);
        collector.setExcludeFromQueue(true);
        List<Object> objects = executeInStoreTx(metaClass, collector::loadResults);
        loaded[0] = objects.size();
        int count = 0;
        for (Object object : objects) {
            Entity entity = (Entity) object;
            if (runSearchableIf(entity, descr)) {
                ftsSender.enqueue(metaClass.getName(), entity.getId(), FtsChangeType.INSERT);
                count++;
            } else {
                em.persist(createFakeFtsQueue(metaClass.getName(), entity.getId()));
            }
        }
        return count;
    }

    /** Runs the action on the data store of the entity; there is one store, joined in the current transaction. */
    protected <T> T executeInStoreTx(MetaClass metaClass, Supplier<T> action) {
        // The metaClass argument is ignored here and no transaction is opened, unlike the
        // platform's manager, which runs the action in a transaction of the entity's own data
        // store.
        return action.get();
    }

    protected FtsQueue createFakeFtsQueue(String entityName, Object entityId) {
        FtsQueue queue = metadata.create(FtsQueue.class);
        queue.setCreateTs(timeSource.currentTimestamp());
        queue.setEntityName(entityName);
        queue.setEntityId((UUID) entityId);
        queue.setChangeType(FtsChangeType.INSERT.name());
        queue.setFake(true);
        return queue;
    }

    /** Whether the instance is indexed: the searchableIf script of the description (with "entity"), true without one. */
    protected boolean runSearchableIf(Entity entity, EntityDescr descr) {
        if (StringUtils.isBlank(descr.getSearchableIfScript())) {
            return true;
        }
        Object result = scripting.evaluateGroovy(descr.getSearchableIfScript(),
                Collections.<String, Object>singletonMap("entity", entity));
        return Boolean.TRUE.equals(result);
    }

    /** The instances to reindex with this one: the searchables script of its description (with "entity"). */
    public List<Entity> getSearchableEntities(Entity entity) {
        EntityDescr descr = entityDescrsManager.getDescrByMetaClass(entity.getMetaClass());
        List<Entity> result = new ArrayList<>();
        if (descr != null && StringUtils.isNotBlank(descr.getSearchablesScript())) {
            Object value = scripting.evaluateGroovy(descr.getSearchablesScript(),
                    Collections.<String, Object>singletonMap("entity", entity));
            if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    if (item instanceof Entity) {
                        result.add((Entity) item);
                    }
                }
            }
        }
        return result;
    }

    /** Whether hits of the entity are shown in search results (the "show" attribute of its description). */
    public boolean showInResults(String entityName) {
        EntityDescr descr = entityDescrsManager.getDescrByEntityName(entityName);
        return descr != null && descr.isShow();
    }
}
