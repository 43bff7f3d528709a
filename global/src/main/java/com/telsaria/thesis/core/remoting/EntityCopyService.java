package com.telsaria.thesis.core.remoting;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.remoting.exception.EntityCopyException;

/**
 * Remote service that copies entity state; NAME is the bean name used to look it up.
 */
public interface EntityCopyService {
    String NAME = "thesis_EntityCopyService";


    /**
     * Copy all attributes on to the target (inmemory) entity.
     */
    <T extends Entity> T  copy(T inEntity, T toEntity, String viewName) throws EntityCopyException;

}
