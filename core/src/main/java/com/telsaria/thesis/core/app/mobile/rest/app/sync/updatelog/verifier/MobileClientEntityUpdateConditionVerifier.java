package com.telsaria.thesis.core.app.mobile.rest.app.sync.updatelog.verifier;

import com.telsaria.cuba.core.entity.Entity;

import java.util.Collection;

/**
 * Implementations of this interface are used to define if update of some entity is important for mobile client.
 */
public interface MobileClientEntityUpdateConditionVerifier {

    /**
     * True when the change is relevant; the manager stops at the first verifier that returns true.
     */
    boolean isEntityUpdatedForMobileClient(Entity entity, Collection<String> dirtyFields);

    /**
     * Returns the entity to record in the log, or null to skip logging.
     */
    Entity getEntityForUpdate(Entity entity);
}
