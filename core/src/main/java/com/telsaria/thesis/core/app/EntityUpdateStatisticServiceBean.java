/*
 * Spring service that returns the last-update timestamp for a metaclass name by delegating to the
 * injected EntityUpdateStatistics, which gives 0 for names never recorded.
 */
package com.telsaria.thesis.core.app;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_EntityUpdateStatisticService")
public class EntityUpdateStatisticServiceBean implements EntityUpdateStatisticService {

    @Inject
    protected EntityUpdateStatistics entityUpdateStatistics;

    @Override
    public long getEntityUpdateTimestamp(String metaClassName) {
        return entityUpdateStatistics.getEntityUpdateTimestamp(metaClassName);
    }
}
