/*
 * Declares storing an entity while bypassing security constraints, optionally ignoring views, and
 * returning the stored instance.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.Entity;

public interface PersistenceToolsService {
    String NAME = "thesis_PersistenceToolsService";

    <T extends Entity> T storeWithoutSecConstraints(T entity);

    <T extends Entity> T storeWithoutSecConstraints(T entity, boolean ignoreViews);
}
