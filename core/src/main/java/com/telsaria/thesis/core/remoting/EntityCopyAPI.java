/*
 * Contract for copying property values from one entity into another of the same type. The copy
 * rules come either as an EntityCopyConfig object or as its bean name. NAME is the
 * implementation's bean name.
 */
package com.telsaria.thesis.core.remoting;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.remoting.exception.EntityCopyException;

public interface EntityCopyAPI {
    String NAME = "ext_EntityCopy";

    <T extends Entity> T copy(T source, T destination, EntityCopyConfig config) throws EntityCopyException;
    
    <T extends Entity> T copy(final T srcEntity, final T dstEntity, String configName) throws EntityCopyException;

    <T extends Entity> T copy(T source, T destination, EntityCopyConfig config, boolean overrideExistingPropertyValues)
            throws EntityCopyException;

}
