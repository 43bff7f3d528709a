/*
 * Collection datasource whose loadData asks NotificationService for the notification user ids,
 * then loads their CardInfo records for the current paging window. firstResult and maxResults must
 * be set before refresh; NotificationPageBuffer does this. Errors are logged and kept in
 * dataLoadError instead of being thrown.
 */
package com.telsaria.thesis.web.gui.components.notification;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.thesis.core.app.NotificationService;
import com.telsaria.workflow.core.entity.CardInfo;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Datasource, which loads data using custom methods
 */
public class NotificationDatasource<T extends CardInfo> extends CollectionDatasourceImpl<T, UUID> {

    private static Log LOG = LogFactory.getLog(NotificationDatasource.class);

    /**
     * Loads card infos of the notification users through NotificationService.
     *
     * @param params Query parameters
     */
    @Override
    protected void loadData(Map<String, Object> params) {
        // The service is fetched by bean name on each load; the params argument is not read.
        NotificationService notificationService = AppBeans.get("thesis_NotificationService");
        List<UUID> notificationUserIds = notificationService.getNotificationUserIds();
        // With a null or empty id list nothing is loaded and data keeps whatever it already holds.
        if (CollectionUtils.isNotEmpty(notificationUserIds)) {
            try {
                // firstResult and maxResults are the inherited paging fields, so only one window
                // of records is fetched.
                List<CardInfo> entities = notificationService.loadInfo(notificationUserIds, firstResult, maxResults);
                for (CardInfo entity : entities) {
                    // Entries are keyed by id, so a record with a repeated id overwrites the
                    // earlier one.
                    data.put(entity.getId(), (T) entity);
                }
            } catch (Throwable e) {
                // Any Throwable, including errors, is recorded and logged; entries added before
                // the failure remain in data.
                dataLoadError = e;
                LOG.error(ExceptionUtils.getStackTrace(e));
            }
        }
    }
}
