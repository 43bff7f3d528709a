/*
 * Handles a reference missing from the destination store by doing nothing, so the destination
 * property keeps its current value.
 */
package com.telsaria.thesis.core.remoting.processor;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.remoting.exception.EntityCopyException;

public class IgnoreWhenNullCopyProcessor extends ReferenceCopyProcessor {

    @Override
    protected void processReferenceAbsence(Entity srcEntity, String propertyName) throws EntityCopyException {
        //ignore
    }
}
