/*
 * Serializable pair of card UUID lists, updated and removed; compared with CardsDifference it has
 * no list of missing ids. Both lists start empty and mutable, and the setters may replace them
 * with null.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.sync;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class UnattachedCardsDifference implements Serializable {
    protected List<UUID> updatedCardIds = Lists.newArrayList();
    protected List<UUID> removedCardIds = Lists.newArrayList();

    public List<UUID> getUpdatedCardIds() {
        return updatedCardIds;
    }

    public void setUpdatedCardIds(List<UUID> updatedCardIds) {
        this.updatedCardIds = updatedCardIds;
    }

    public List<UUID> getRemovedCardIds() {
        return removedCardIds;
    }

    public void setRemovedCardIds(List<UUID> removedCardIds) {
        this.removedCardIds = removedCardIds;
    }
}
