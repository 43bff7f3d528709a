/*
 * Hazelcast value extractor that exposes a card's state as one query value.
 */
package com.telsaria.thesis.core.hazelcast.extractors;

import com.telsaria.thesis.core.entity.TsCard;
import com.hazelcast.query.extractor.ValueCollector;
import com.hazelcast.query.extractor.ValueExtractor;

public class StateExtractor extends ValueExtractor<TsCard, Object> {

    @Override
    public void extract(TsCard target, Object argument, ValueCollector collector) {
        // The state is passed as-is, so a null state becomes a null value.
        collector.addObject(target.getState());
    }
   
}
