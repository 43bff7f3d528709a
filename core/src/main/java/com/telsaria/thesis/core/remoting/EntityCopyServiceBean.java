/*
 * Service-layer wrapper that passes a copy request with a config name straight to EntityCopyAPI.
 * It returns the modified destination entity and lets EntityCopyException propagate.
 */
package com.telsaria.thesis.core.remoting;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.remoting.exception.EntityCopyException;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_EntityCopyService")
public class EntityCopyServiceBean implements EntityCopyService {

    @Inject
    protected EntityCopyAPI entityCopyAPI;

    @Override
    public <T extends Entity> T copy(T srcEntity, T dstEntity, String configName) throws EntityCopyException {
        return entityCopyAPI.copy(srcEntity, dstEntity, configName);
    }
}
