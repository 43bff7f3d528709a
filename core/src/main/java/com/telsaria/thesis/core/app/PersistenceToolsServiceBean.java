/*
 * Service facade that hands entities to PersistenceTools.store, with or without the softDeletion
 * flag, and returns its result.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.utils.PersistenceTools;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_PersistenceToolsService")
public class PersistenceToolsServiceBean implements PersistenceToolsService {
    @Inject
    protected PersistenceTools persistenceTools;

    public <T extends Entity> T storeWithoutSecConstraints(T entity) {
        return persistenceTools.store(entity);
    }

    /**
     * The softDeletion flag is passed through unchanged; the other overload calls the
     * single-argument store.
     */
    public <T extends Entity> T storeWithoutSecConstraints(T entity, boolean softDeletion) {
        return persistenceTools.store(entity, softDeletion);
    }
}
