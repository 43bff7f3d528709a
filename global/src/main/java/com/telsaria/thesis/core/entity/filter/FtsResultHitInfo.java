/*
 * Serializable holder that links one entity id to the full-text hit details found for it.
 */
package com.telsaria.thesis.core.entity.filter;

import com.telsaria.fts.global.HitInfo;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class FtsResultHitInfo implements Serializable {
    protected UUID entityId;

    protected List<HitInfo> hits;

    public FtsResultHitInfo(UUID entityId, List<HitInfo> hits) {
        this.entityId = entityId;
        this.hits = hits;
    }

    /**
     * Returns the list passed to the constructor, not a copy, and it has no setter.
     */
    public List<HitInfo> getHits() {
        return hits;
    }

    public UUID getEntityId() {
        return entityId;
    }

    public void setEntityId(UUID entityId) {
        this.entityId = entityId;
    }
}
