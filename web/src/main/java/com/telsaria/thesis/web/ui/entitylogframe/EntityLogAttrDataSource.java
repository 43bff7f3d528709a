/*
 * Fills a collection of entity log attributes from the item currently selected in another data
 * source of log items. The caller passes that data source in the load parameters under the key
 * "logDs", as EntityLogFrame.refresh does, and entries are keyed by attribute id.
 */
package com.telsaria.thesis.web.ui.entitylogframe;

import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.security.entity.EntityLogAttr;
import com.telsaria.cuba.security.entity.EntityLogItem;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data source obtaining its items from {@link EntityLogAttr#entityLogItem} association.
 *
 */
public class EntityLogAttrDataSource extends CollectionDatasourceImpl<EntityLogAttr, UUID> {
    protected Log log = LogFactory.getLog(getClass());

    protected CollectionDatasource<EntityLogItem, UUID> logDs;

    @Override
    protected void loadData(Map<String, Object> params) {
        logDs = (CollectionDatasource<EntityLogItem, UUID>) params.get("logDs");
        // With no "logDs" parameter or no selected log item, the existing contents are left as
        // they are rather than cleared.
        if (logDs != null) {
            EntityLogItem entityLogItem = logDs.getItem();
            if (entityLogItem != null) {
                data.clear();
                for (EntityLogAttr logAttr : entityLogItem.getAttributes()) {
                    putEntityLogAttrInDataSource(logAttr);
                }
            }
        }
    }

    /**
     * Entries are keyed by id, so a duplicate id replaces the earlier attribute.
     */
    protected void putEntityLogAttrInDataSource(EntityLogAttr entityLogAttr) {
        data.put(entityLogAttr.getId(), entityLogAttr);
    }

}
