/*
 * Serializable cluster message telling other nodes which CardMobileClientMetadata record changed,
 * how it changed, and whether its property list must be re-parsed. Only the record's id is
 * carried, so receivers read the current state from the database or match the id against their
 * cached ids.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.metadata;

import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;

import java.io.Serializable;
import java.util.UUID;

public class CardMobileMetadataCacheUpdateMessage implements Serializable {

    protected CardMobileClientMetadataCache.CacheOperation cacheOperation;

    protected UUID id;

    protected boolean updateProperties;

    public CardMobileMetadataCacheUpdateMessage() {
    }

    /**
     * Copies only the id from the given record, which must not be null.
     */
    public CardMobileMetadataCacheUpdateMessage(CardMobileClientMetadataCache.CacheOperation cacheOperation,
                                                CardMobileClientMetadata metadata,
                                                boolean updateProperties) {
        this.cacheOperation = cacheOperation;
        this.id = metadata.getId();
        this.updateProperties = updateProperties;
    }

    public CardMobileClientMetadataCache.CacheOperation getCacheOperation() {
        return cacheOperation;
    }

    public void setCacheOperation(CardMobileClientMetadataCache.CacheOperation cacheOperation) {
        this.cacheOperation = cacheOperation;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public boolean isUpdateProperties() {
        return updateProperties;
    }

    public void setUpdateProperties(boolean updateProperties) {
        this.updateProperties = updateProperties;
    }

    @Override
    public String toString() {
        // Produces text such as "UPDATE" followed by the id, which the receiving cache writes to
        // its log.
        return cacheOperation + " " + id;
    }
}
