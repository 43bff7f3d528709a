/*
 * Lists assistant web-socket statuses in a lookup screen and adds a "removeSession" action to its
 * table. The action removes each selected status through the service, drops the matching
 * browser-session relations in one batch, and then reloads the datasource so the table shows what
 * is left.
 */
package com.telsaria.thesis.web.ui.assistantwebsocketstatus;

import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.app.AssistantWebSocketService;
import com.telsaria.thesis.core.entity.AssistantWebSocketStatus;
import com.telsaria.thesis.web.ui.tools.AssistantIntegrationTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class AssistantWebSocketStatusesController extends AbstractLookup {

    @Inject
    protected Table<AssistantWebSocketStatus> assistantSessionsTable;
    @Inject
    protected CollectionDatasource socketIds;
    @Inject
    protected AssistantWebSocketService assistantWebSocketService;
    @Inject
    protected AssistantIntegrationTools assistantIntegrationTools;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // The action is registered after super.init, once the injected table exists. If nothing is
        // selected, the loop does nothing, but the relation cleanup still runs with an empty list
        // and the list is still refreshed.
        assistantSessionsTable.addAction(new AbstractAction("removeSession") {
            @Override
            public void actionPerform(Component component) {
                List<String> assistantIds = new ArrayList<>();
                for (AssistantWebSocketStatus webSocketStatus: assistantSessionsTable.getSelected()) {

                    // The uniq id is the key for both the service removal and the relation
                    // cleanup, so the same value is collected into the batch list.
                    assistantWebSocketService.removeStatuses(webSocketStatus.getUniqId());
                    assistantIds.add(webSocketStatus.getUniqId());
                }
                assistantIntegrationTools.removeBrowserSessionAssistantRelationsByIds(assistantIds);
                // Reloading from the source rather than removing rows locally keeps the table in
                // step with whatever the service still holds.
                socketIds.refresh();
            }
        });
    }
}
