/*
 * Serializable result listing card UUIDs in three groups: updated or new, missing, and removed.
 * The lists start empty and mutable, so a producer can fill them through the getters.
 * FolderCardsDifference adds a folder id to this type, and CardsSyncResponse uses it for its
 * important-card group.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.sync;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class CardsDifference implements Serializable {
    protected List<UUID> updatedAndNewCardIds = Lists.newArrayList();
    protected List<UUID> missingCardIds = Lists.newArrayList();
    protected List<UUID> removedCardIds = Lists.newArrayList();

    public List<UUID> getUpdatedAndNewCardIds() {
        return updatedAndNewCardIds;
    }

    public void setUpdatedAndNewCardIds(List<UUID> updatedAndNewCardIds) {
        this.updatedAndNewCardIds = updatedAndNewCardIds;
    }

    public List<UUID> getMissingCardIds() {
        return missingCardIds;
    }

    public void setMissingCardIds(List<UUID> missingCardIds) {
        this.missingCardIds = missingCardIds;
    }

    public List<UUID> getRemovedCardIds() {
        return removedCardIds;
    }

    public void setRemovedCardIds(List<UUID> removedCardIds) {
        this.removedCardIds = removedCardIds;
    }
}
