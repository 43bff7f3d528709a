/*
 * Handles a reference missing from the destination store by failing with EntityCopyException,
 * whose message names the property, the source entity and the referenced entity that was not
 * found.
 */
package com.telsaria.thesis.core.remoting.processor;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.remoting.exception.EntityCopyException;

public class ErrorWhenNullCopyProcessor extends ReferenceCopyProcessor {

    @Override
    protected void processReferenceAbsence(Entity srcEntity, String propertyName) throws EntityCopyException {
        Entity referencedEntity = srcEntity.getValue(propertyName);
        throw new EntityCopyException("Error while copying property " + propertyName + " of " + srcEntity + ". " + referencedEntity + " not found in destination database");
    }
}
