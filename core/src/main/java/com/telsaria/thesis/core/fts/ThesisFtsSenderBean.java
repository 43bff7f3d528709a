/*
 * Queues full-text changes as the base sender does. When an entity that has a search descriptor is
 * deleted, it also queues an UPDATE for each entity that the manager lists as searchable from it.
 */
package com.telsaria.thesis.core.fts;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FtsChangeType;
import com.telsaria.fts.core.app.FtsSenderBean;
import com.telsaria.fts.core.sys.EntityDescr;

import java.util.List;

public class ThesisFtsSenderBean extends FtsSenderBean {

    @Override
    public void enqueue(Entity entity, FtsChangeType changeType) {
        super.enqueue(entity, changeType);

        if (changeType.equals(FtsChangeType.DELETE)) {
            EntityDescr descr = entityDescrsManager.getDescrByMetaClass(entity.getMetaClass());
            if (descr != null) {
                List<Entity> searchableEntities = manager.getSearchableEntities(entity);
                if (!searchableEntities.isEmpty()) {
                    for (Entity e : searchableEntities) {
                        enqueue(e.getMetaClass().getName(), e.getId(), FtsChangeType.UPDATE);
                    }
                }
            }
        }
    }
}
