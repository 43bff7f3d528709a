/*
 * Serializable request carrying a last change date, a map from UUID keys to lists of card UUIDs,
 * and separate lists of important and unattached card ids.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.sync;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CardsSyncRequest implements Serializable {
    /**
     * The only field without a default; it stays null until set.
     */
    protected Date lastChangeDate;
    /**
     * A HashMap, so key order is not kept and a null key is allowed. It and both lists start empty
     * rather than null, so a request built without setters still has non-null collections.
     */
    protected Map<UUID, List<UUID>> cardIdsInMobileClientFolder = Maps.newHashMap();
    protected List<UUID> importantCardIds = Lists.newArrayList();
    protected List<UUID> unattachedCardIds = Lists.newArrayList();

    public Map<UUID, List<UUID>> getCardIdsInMobileClientFolder() {
        return cardIdsInMobileClientFolder;
    }

    public void setCardIdsInMobileClientFolder(Map<UUID, List<UUID>> cardIdsInMobileClientFolder) {
        this.cardIdsInMobileClientFolder = cardIdsInMobileClientFolder;
    }

    public Date getLastChangeDate() {
        return lastChangeDate;
    }

    public void setLastChangeDate(Date lastChangeDate) {
        this.lastChangeDate = lastChangeDate;
    }

    public List<UUID> getImportantCardIds() {
        return importantCardIds;
    }

    public void setImportantCardIds(List<UUID> importantCardIds) {
        this.importantCardIds = importantCardIds;
    }

    public List<UUID> getUnattachedCardIds() {
        return unattachedCardIds;
    }

    public void setUnattachedCardIds(List<UUID> unattachedCardIds) {
        this.unattachedCardIds = unattachedCardIds;
    }
}
