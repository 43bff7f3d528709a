/*
 * Copies a reference property by reloading the referenced entity with the _local view through
 * PersistenceTools and setting the reloaded instance on the destination. A null source reference
 * leaves the destination untouched. When reloading returns null, subclasses decide through
 * processReferenceAbsence whether to fail or ignore.
 */
package com.telsaria.thesis.core.remoting.processor;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.remoting.exception.EntityCopyException;
import com.telsaria.thesis.core.utils.PersistenceTools;

import javax.inject.Inject;

public abstract class ReferenceCopyProcessor implements PropertyCopyProcessor {

    @Inject
    private PersistenceTools persistenceTools;

    @Override
    public void copy(Entity srcEntity, Entity dstEntity, String propertyName) throws EntityCopyException {
        Entity referencedEntity = srcEntity.getValue(propertyName);
        if (referencedEntity != null) {
            Entity reloadedReferencedEntity = persistenceTools.reloadEntity(referencedEntity, "_local", false);
            if (reloadedReferencedEntity == null) {
                processReferenceAbsence(srcEntity, propertyName);
            } else {
                dstEntity.setValue(propertyName, reloadedReferencedEntity);
            }
        }
    }

    protected abstract void processReferenceAbsence(Entity srcEntity, String propertyName) throws EntityCopyException;
}
