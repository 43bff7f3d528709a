/*
 * Hazelcast value extractor that exposes the code of a card's process as a single query value.
 */
package com.telsaria.thesis.core.hazelcast.extractors;

import com.telsaria.thesis.core.entity.TsCard;
import com.hazelcast.query.extractor.ValueCollector;
import com.hazelcast.query.extractor.ValueExtractor;

public class ProcCodeExtractor extends ValueExtractor<TsCard, Object> {

    @Override
    public void extract(TsCard target, Object argument, ValueCollector collector) {
        // With no process it still emits exactly one value, null, instead of skipping.
        if (target.getProc() == null)
            collector.addObject(null);
        else
            collector.addObject(target.getProc().getCode());
    }
}
