/*
 * Hazelcast value extractor that emits each role UUID of a user as a separate value, so a query
 * can match a user holding any given role.
 */
package com.telsaria.thesis.core.hazelcast.extractors;

import com.telsaria.thesis.core.entity.TsUser;
import com.hazelcast.query.extractor.ValueCollector;
import com.hazelcast.query.extractor.ValueExtractor;

import java.util.UUID;

public class SecRoleIdsExtractor extends ValueExtractor<TsUser, Object> {

    @Override
    public void extract(TsUser target, Object argument, ValueCollector collector) {
        // Null role ids emit nothing.
        if (target.getRoleIds() == null)
            return;

        for (UUID roleId : target.getRoleIds()) {
            collector.addObject(roleId);
        }
    }
}
