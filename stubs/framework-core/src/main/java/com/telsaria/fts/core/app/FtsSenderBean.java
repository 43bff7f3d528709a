/* Stand-in for the framework (fts core tier): the sender of changes to the indexing queue, written from the project's callers. */
package com.telsaria.fts.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FtsChangeType;
import com.telsaria.cuba.core.entity.FtsQueue;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.fts.core.sys.EntityDescrsManager;

import javax.inject.Inject;
import java.util.UUID;

/**
 * Records changed instances of indexed entities in the queue table (sys$FtsQueue), in the caller's
 * transaction; the queue is indexed by {@link FtsManager#processQueue()}.
 */
public class FtsSenderBean implements com.telsaria.cuba.core.app.FtsSender {

    public static final String NAME = "cuba_FtsSender";

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected EntityDescrsManager entityDescrsManager;

    @Inject
    protected FtsManager manager;

    /** Queues the instance if its entity is indexed, and (unless deleted) the instances its searchables name. */
    public void enqueue(Entity entity, FtsChangeType changeType) {
        if (entityDescrsManager.getDescrByMetaClass(entity.getMetaClass()) != null) {
            enqueue(entity.getMetaClass().getName(), entity.getId(), changeType);
        }
        if (changeType != FtsChangeType.DELETE) {
            for (Entity searchable : manager.getSearchableEntities(entity)) {
                if (searchable != entity) {
                    enqueue(searchable.getMetaClass().getName(), searchable.getId(), FtsChangeType.UPDATE);
                }
            }
        }
    }

    @Override
    public void enqueue(String entityName, Object entityId, FtsChangeType changeType) {
        FtsQueue queue = metadata.create(FtsQueue.class);
        queue.setCreateTs(timeSource.currentTimestamp());
        queue.setEntityName(entityName);
        queue.setEntityId((UUID) entityId);
        queue.setChangeType(changeType.name());
        queue.setFake(false);
        persistence.getEntityManager().persist(queue);
    }

    /** Removes the placeholder records a reindex left for the instances of the entity it did not queue. */
    public void emptyFakeQueue(String entityName) {
        persistence.getEntityManager()
                .createQuery("delete from sys$FtsQueue q where q.fake = true and q.entityName = :entityName")
                .setParameter("entityName", entityName)
                .executeUpdate();
    }

    /** Queues every indexed entity for reindexing, batch by batch (see {@link FtsManager#reindexNextBatch()}). */
    @Override
    public void initDefault() {
        manager.reindexAll();
    }
}
