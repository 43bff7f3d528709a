/*
 * Property copy processor whose copy method leaves the destination untouched, for properties that
 * should not be copied.
 */
package com.telsaria.thesis.core.remoting.processor;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.remoting.exception.EntityCopyException;

public class DoNothingCopyProcessor implements PropertyCopyProcessor{
    @Override
    public void copy(Entity srcEntity, Entity dstEntity, String propertyName) throws EntityCopyException {
        //do nothing
    }
}
