/*
 * Hazelcast value extractor that emits each UUID from a card's current actors ids as its own
 * value, so queries can match any one of them.
 */
package com.telsaria.thesis.core.hazelcast.extractors;

import com.telsaria.thesis.core.entity.TsCard;
import com.hazelcast.query.extractor.ValueCollector;
import com.hazelcast.query.extractor.ValueExtractor;

import java.util.UUID;

public class CurrentActorsIdsExtractor extends ValueExtractor<TsCard, Object> {

    @Override
    public void extract(TsCard target, Object argument, ValueCollector collector) {
        // A null collection emits no values at all.
        if (target.getCurrentActorsIds() == null)
            return;

        for (UUID currentActorsId: target.getCurrentActorsIds()) {
            collector.addObject(currentActorsId);
        }
    }
}
