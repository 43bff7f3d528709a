/*
 * Contract for copying one named property from a source entity to a destination entity; failures
 * surface as EntityCopyException.
 */
package com.telsaria.thesis.core.remoting.processor;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.remoting.exception.EntityCopyException;

public interface PropertyCopyProcessor {

    void copy(Entity srcEntity, Entity dstEntity, String propertyName) throws EntityCopyException;
}
