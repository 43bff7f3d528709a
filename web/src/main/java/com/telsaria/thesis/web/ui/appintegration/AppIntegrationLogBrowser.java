/*
 * Lists application-integration log records in a table that has a refresh action. Clicking a row
 * takes the first selected log and loads the entity it refers to by entity name and id through
 * DataService. It opens that entity's editor in the current tab, or shows an access-denied warning
 * when nothing is loaded.
 */
package com.telsaria.thesis.web.ui.appintegration;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.RefreshAction;
import com.telsaria.thesis.core.entity.appintegration.AppIntegrationLog;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

public class AppIntegrationLogBrowser extends AbstractWindow {

    @Inject
    protected Table appIntegrationTable;

    @Inject
    protected Metadata metadata;

    @Inject
    protected DataService dataService;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        appIntegrationTable.addAction(new RefreshAction(appIntegrationTable));

        appIntegrationTable.setItemClickAction(new AbstractAction("openAction") {
            @Override
            public void actionPerform(Component component) {
                // With several rows selected, only the first one returned by the set's iterator is
                // used. An empty selection does nothing.
                Set selected = appIntegrationTable.getSelected();
                if (!selected.isEmpty()) {
                    AppIntegrationLog log = ((AppIntegrationLog) selected.iterator().next());
                    String metaClassEntityName = log.getEntityName();
                    Entity entity = getEntityByMetaClass(metaClassEntityName, log.getEntityId());
                    if (entity != null) {
                        // The editor screen id is the log's entity name followed by .edit, so
                        // every logged entity type needs an editor with that id.
                        openEditor(metaClassEntityName + ".edit", entity, WindowManager.OpenType.THIS_TAB);
                    } else {
                        // A null load result is reported to the user as denied access.
                        showNotification(getMessage("accessDenied.message"), Frame.NotificationType.WARNING);
                    }
                }
            }
        });
    }

    /**
     * Resolves the meta class by name from the metadata session and loads one entity with the
     * given id. The load result is returned as is, so it is null when nothing is loaded.
     */
    protected Entity getEntityByMetaClass(String metaClassEntityName, UUID entityId) {
        MetaClass metaClass = metadata.getSession().getClass(metaClassEntityName);
        LoadContext<Entity> ctx = new LoadContext<Entity>(metaClass)
                .setId(entityId);
        return dataService.load(ctx);
    }
}
