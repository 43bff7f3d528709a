/*
 * Hazelcast value extractor that emits each UUID from a card's card-info users ids as a separate
 * value for query matching.
 */
package com.telsaria.thesis.core.hazelcast.extractors;

import com.telsaria.thesis.core.entity.TsCard;
import com.hazelcast.query.extractor.ValueCollector;
import com.hazelcast.query.extractor.ValueExtractor;

import java.util.UUID;

public class CardInfoUsersIdsExtractor extends ValueExtractor<TsCard, Object> {

    @Override
    public void extract(TsCard target, Object argument, ValueCollector collector) {
        // A null collection emits nothing rather than a null value.
        if (target.getCardInfoUsersIds() == null)
            return;

        for (UUID cardInfoUsersId : target.getCardInfoUsersIds()){
            collector.addObject(cardInfoUsersId);
        }
    }
}
