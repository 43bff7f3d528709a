/*
 * Hazelcast value extractor that exposes the JBPM process key of a card's process as one query
 * value.
 */
package com.telsaria.thesis.core.hazelcast.extractors;

import com.telsaria.thesis.core.entity.TsCard;
import com.hazelcast.query.extractor.ValueCollector;
import com.hazelcast.query.extractor.ValueExtractor;

public class ProcJbpmExtractor extends ValueExtractor<TsCard, Object> {

    @Override
    public void extract(TsCard target, Object argument, ValueCollector collector) {
        // A card without a process yields a single null value, not an empty result.
        if (target.getProc() == null){
            collector.addObject(null);
        } else {
            collector.addObject(target.getProc().getJbpmProcessKey());
        }
    }
}
