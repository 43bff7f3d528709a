package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.app.events.AttributeChanges;
import com.telsaria.cuba.core.app.events.EntityChangedEvent;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.contracts.Id;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/**
 * Base listener for {@link EntityChangedEvent}s, processed synchronously in the transaction before it is committed.
 * Created and updated entities are reloaded with the view returned by {@link #getBeforeCommitViewName()},
 * soft deletion being disabled while loading.
 */
public abstract class AbstractTrBeforeCommitEventEntityListener<E extends Entity<K>, K> {

    @Inject
    protected Persistence persistence;

    /**
     * Called with the raw id only, because a deleted row is not reloaded; subclasses get just the
     * id and the recorded attribute changes.
     */
    protected void onBeforeCommitEntityDelete(K entityId, AttributeChanges attributeChanges) {
    }

    protected void onBeforeCommitEntityInsert(E entity) {
    }

    protected void onBeforeCommitEntityUpdate(E entity, AttributeChanges attributeChanges) {
    }

    /**
     * @return View name to load an entity before processing
     */
    protected String getBeforeCommitViewName() {
        return "_local";
    }

    /**
     * Only types listed by getBeforeCommitProcessedChangeTypes are handled; an unlisted type
     * returns without loading anything.
     */
    public void beforeCommit(EntityChangedEvent<E, K> event) {
        Id<E, K> entityId = event.getEntityId();
        EntityChangedEvent.Type changeType = event.getType();

        if (getBeforeCommitProcessedChangeTypes().contains(changeType)) {
            switch (changeType) {
                case CREATED: {
                    // The entity is reloaded rather than taken from the event, so handlers see it
                    // in the configured view; the result can be null if the row is not found.
                    E entity = loadEntity(entityId, getBeforeCommitViewName());
                    onBeforeCommitEntityInsert(entity);
                    break;
                }
                case UPDATED: {
                    E entity = loadEntity(entityId, getBeforeCommitViewName());
                    onBeforeCommitEntityUpdate(entity, event.getChanges());
                    break;
                }
                case DELETED: {
                    onBeforeCommitEntityDelete(entityId.getValue(), event.getChanges());
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Override this method to return a list of types you want to handle:
     * {@link com.telsaria.cuba.core.app.events.EntityChangedEvent.Type#CREATED},
     * {@link com.telsaria.cuba.core.app.events.EntityChangedEvent.Type#UPDATED},
     * {@link com.telsaria.cuba.core.app.events.EntityChangedEvent.Type#DELETED}.
     */
    protected List<EntityChangedEvent.Type> getBeforeCommitProcessedChangeTypes() {
        return Arrays.asList(EntityChangedEvent.Type.CREATED,
                EntityChangedEvent.Type.UPDATED,
                EntityChangedEvent.Type.DELETED);
    }

    /**
     * Soft deletion is switched off for the find so that soft-deleted rows are still found, then
     * switched back on.
     */
    protected E loadEntity(Id<E, K> entityId, String viewName) {
        EntityManager em = persistence.getEntityManager();
        em.setSoftDeletion(false);

        E entity = em.find(entityId.getEntityClass(), entityId.getValue(), viewName);
        // Restored only on the normal path; if find throws, the shared entity manager stays with
        // soft deletion off.
        em.setSoftDeletion(true);

        return entity;
    }
}
