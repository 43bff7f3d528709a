/*
 * Feeds the statuses table from the web-socket service rather than from a query. Each load clears
 * the map and refills it from the service's current list.
 */
package com.telsaria.thesis.web.ui.assistantwebsocketstatus;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.data.impl.GroupDatasourceImpl;
import com.telsaria.thesis.core.app.AssistantWebSocketService;
import com.telsaria.thesis.core.entity.AssistantWebSocketStatus;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AssistantWebSocketStatusesDatasource extends GroupDatasourceImpl<AssistantWebSocketStatus, UUID> {


    @Override
    protected void loadData(Map<String, Object> params) {
        // Clearing first drops statuses the service no longer reports, so a refresh never leaves
        // stale rows behind.
        data.clear();
        List<AssistantWebSocketStatus> sessionEntityList = AppBeans.get(AssistantWebSocketService.class).getStatuses();

        for (AssistantWebSocketStatus session : sessionEntityList) {
            // Entries are keyed by entity id, so if two statuses share an id the later one
            // replaces the earlier.
            data.put(session.getId(), session);
        }
    }
}
