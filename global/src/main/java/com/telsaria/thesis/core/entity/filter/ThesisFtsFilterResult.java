/*
 * Serializable result of a full-text filter that maps each found entity id to an integer document
 * id. It answers lookups and membership checks against that one map.
 */
package com.telsaria.thesis.core.entity.filter;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ThesisFtsFilterResult implements Serializable {

    protected Map<UUID, Integer> entityIdToDocId;

    public ThesisFtsFilterResult(Map<UUID, Integer> entityIdToDocId) {
        this.entityIdToDocId = entityIdToDocId;
    }

    public Integer getDocId(UUID id) {
        return entityIdToDocId.get(id);
    }

    /**
     * Returns the map's key set view, so changes to the map show through it.
     */
    public Set<UUID> getEntityIds() {
        return entityIdToDocId.keySet();
    }

    public boolean containsDoc(UUID id) {
        return entityIdToDocId.containsKey(id);
    }
}
