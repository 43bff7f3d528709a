/*
 * Loads the log items recorded for one master entity through the entity log service and holds them
 * keyed by item id. setEntity must be called with a non-null entity before the first load, or
 * loading throws. Each load then replaces the whole contents with the service's current list.
 */
package com.telsaria.thesis.web.ui.entitylogframe;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DevelopmentException;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.security.entity.EntityLogItem;
import com.telsaria.thesis.core.app.ThesisEntityLogService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data source obtaining log items for selected entity
 */
public class EntityLogDataSource extends CollectionDatasourceImpl<EntityLogItem, UUID> {

    /**
     * Resolved by bean name once, when the data source is constructed.
     */
    protected ThesisEntityLogService entityLogService = AppBeans.get("thesis_EntityLogService");
    protected Log log = LogFactory.getLog(getClass());
    protected Entity master;

    public void setEntity(Entity entity) {
        if (entity != null) {
            // A null argument leaves any previously set master in place and only logs a warning.
            master = entity;
        } else {
            log.warn("EntityLogDataSource#setEntity is called with NULL entity. That is most likely the result of EntityLogFrame#init(Map params) duplicate invocation");
        }
    }

    @Override
    protected void loadData(Map<String, Object> params) {
        if (master == null) {
            throw new DevelopmentException("Master entity is not set in EntityLogDataSource");
        }

        List<EntityLogItem> entityLogItems = entityLogService.loadItems(master);
        // Cleared only after the service call returns, so a load that throws leaves the previous
        // items in place.
        data.clear();

        for (EntityLogItem item : entityLogItems) {
            putEntityLogItemInDataSource(item);
        }
    }

    protected void putEntityLogItemInDataSource(EntityLogItem entityLogItem) {
        data.put(entityLogItem.getId(), entityLogItem);
    }

}
