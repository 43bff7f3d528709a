/*
 * Skips post-construct methods for user session entities and runs them as usual for every other
 * entity.
 */
package com.telsaria.thesis.core.sys;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.sys.MetadataImpl;
import com.telsaria.cuba.security.entity.UserSessionEntity;

import java.lang.reflect.InvocationTargetException;

public class ThesisMetadataImpl extends MetadataImpl {

    /** Post-construct methods are not invoked for user session entities.
     */
    @Override
    protected void invokePostConstructMethods(Entity entity) throws InvocationTargetException, IllegalAccessException {
        if (entity instanceof UserSessionEntity) {
            return;
        }

        super.invokePostConstructMethods(entity);
    }
}
