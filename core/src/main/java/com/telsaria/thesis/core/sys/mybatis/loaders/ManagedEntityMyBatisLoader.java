package com.telsaria.thesis.core.sys.mybatis.loaders;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.app.dbms.ThesisDbmsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;

/**
 * Ids come from the MyBatis statement, then the entities are reloaded through JPA with the
 * configured view, so the result is loaded by the entity manager rather than by MyBatis.
 */
public class ManagedEntityMyBatisLoader<E extends Entity<UUID>> extends HazelcastMyBatisLoader {
    protected String viewName;
    protected String entityName;

    @Inject
    protected Metadata metadata;

    @Override
    protected List<? extends E> selectItems(Map<String, Object> params) {
        List<E> entities = sqlSession.selectList(mapperName, params);
        // An empty result skips the reload query.
        if (CollectionUtils.isEmpty(entities)) {
            return Lists.newArrayList();
        }

        List<UUID> ids = new ArrayList<>(entities.size());
        for (E entity : entities) {
            ids.add(entity.getId());
        }
        return reloadEntitiesWithView(ids);
    }

    protected List<E> reloadEntitiesWithView(List<UUID> ids) {
        // The helper batches the "ids" parameter; the query uses the effective class for
        // entityName, so extended entities are returned.
        return ThesisDbmsHelper.getEntityIdsQueryBatchedResultList(persistence.getEntityManager(),
                s -> s.createQuery("select e from " + entityName + " e where e.id in :ids", getEntityClass())
                        .setViewName(viewName), "ids", ids);
    }

    protected Class<E> getEntityClass() {
        return metadata.getExtendedEntities().getEffectiveClass(entityName);
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
