/*
 * Hazelcast value extractor that exposes the id of a card's substituted creator as a single query
 * value.
 */
package com.telsaria.thesis.core.hazelcast.extractors;

import com.telsaria.thesis.core.entity.TsCard;
import com.hazelcast.query.extractor.ValueCollector;
import com.hazelcast.query.extractor.ValueExtractor;

public class SubstitutedCreatorIdExtractor extends ValueExtractor<TsCard, Object> {

    @Override
    public void extract(TsCard target, Object argument, ValueCollector collector) {
        // Without a substituted creator it emits one null value rather than none.
        if (target.getSubstitutedCreator() == null) {
            collector.addObject(null);
        } else {
            collector.addObject(target.getSubstitutedCreator().getId());
        }
    }
}
