/*
 * Copies a property by setting the source's value on the destination as it is, with no reload or
 * null handling.
 */
package com.telsaria.thesis.core.remoting.processor;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.remoting.exception.EntityCopyException;

public class SimplePropertyCopyProcessor implements PropertyCopyProcessor {

    @Override
    public void copy(Entity srcEntity, Entity dstEntity, String propertyName) throws EntityCopyException {
        dstEntity.setValue(propertyName, srcEntity.getValue(propertyName));
    }
}
