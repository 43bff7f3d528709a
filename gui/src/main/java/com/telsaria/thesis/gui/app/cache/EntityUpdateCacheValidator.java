/*
 * Reports a cache as stale when any listed entity metaclass was updated after the cache's
 * timestamp, and records the newest update time on it.
 */
package com.telsaria.thesis.gui.app.cache;

import com.telsaria.thesis.core.app.EntityUpdateStatisticService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Implementation of {@link ClientCacheValidator} for entities.
 * Checks that cache was not update if related entities were changed
 *
 */
public class EntityUpdateCacheValidator implements ClientCacheValidator {

    protected List<String> metaClassNames;

    @Inject
    protected EntityUpdateStatisticService entityUpdateStatisticService;

    public EntityUpdateCacheValidator(List<String> metaClassNames) {
        this.metaClassNames = metaClassNames;
    }

    @Override
    public boolean invalidated(ClientCache clientCache) {
        // Retrieve maximum timestamp from registered metaclasses
        List<Long> timestamps = new ArrayList<>();
        for (String metaClassName : metaClassNames) {
            long timestamp = entityUpdateStatisticService.getEntityUpdateTimestamp(metaClassName);
            timestamps.add(timestamp);
        }
        // metaClassNames must hold at least one name, since Collections.max throws
        // NoSuchElementException on an empty list.
        Long maxTimestamp = Collections.max(timestamps);

        // Example: updates at 100 and 250 against a cache timestamp of 200 give 250 > 200, so the
        // timestamp becomes 250 and later checks stay false until a newer update.
        boolean invalidated = maxTimestamp > clientCache.getTimestamp();
        if (invalidated) {
            clientCache.setTimestamp(maxTimestamp);
        }
        return invalidated;
    }
}
