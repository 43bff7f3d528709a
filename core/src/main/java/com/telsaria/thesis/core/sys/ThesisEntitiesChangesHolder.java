package com.telsaria.thesis.core.sys;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.entity.Entity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.springframework.transaction.support.ResourceHolderSupport;
import org.testng.collections.Maps;

/**
 * Per-transaction holder of updated entities, keyed by entity type and id, collecting their dirty fields.
 */
public class ThesisEntitiesChangesHolder extends ResourceHolderSupport {

    public static final String RESOURCE_KEY = "thesis-EntityChangesHolder";

    protected Map<Object, ThesisEntityLifecycleListener.EntityWithDirtyFields> entitiesChangesMap = Maps.newHashMap();

    protected void addEntityToUpdates(Entity<?> updatedEntity) {
        ThesisEntityLifecycleListener.EntityWithDirtyFields newEntityWithFields = new ThesisEntityLifecycleListener.EntityWithDirtyFields(updatedEntity);
        // Entities are keyed by type and id, so updates to the same entity in one transaction are merged
        // into one entry.
        Object entityKey = Arrays.asList(updatedEntity.getClass(), updatedEntity.getId());
        ThesisEntityLifecycleListener.EntityWithDirtyFields existingEntity = entitiesChangesMap.get(entityKey);

        if (existingEntity != null) {
            existingEntity.mergeDirtyFields(newEntityWithFields);
        } else {
            entitiesChangesMap.put(entityKey, newEntityWithFields);
        }
    }

    public Collection<ThesisEntityLifecycleListener.EntityWithDirtyFields> getEntitiesChanges() {
        // Returns a copy, so callers may modify it without touching the holder's map.
        return Lists.newArrayList(entitiesChangesMap.values());
    }
}
