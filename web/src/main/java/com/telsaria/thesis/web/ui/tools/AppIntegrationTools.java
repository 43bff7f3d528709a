/*
 * Wires an entity editor to the external application integration: a label showing the entity's
 * export state and a button that queues the entity for export. The single-argument overloads look
 * the components up by the ids integrationStateLabel and enqueueToExportBtn, and either may be
 * absent. Queuing commits the editor, enqueues an update, refreshes the label and shows a
 * notification naming the integration application.
 */
package com.telsaria.thesis.web.ui.tools;

import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.thesis.core.app.AppIntegrationService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.config.AppIntegrationConfig;
import com.telsaria.thesis.core.entity.appintegration.ChangeType;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component(AppIntegrationTools.NAME)
public class AppIntegrationTools {

    public static final String NAME = "thesis_AppIntegrationTools";

    @Inject
    protected AppIntegrationService integrationService;
    @Inject
    protected ClientConfiguration configuration;
    @Inject
    protected MessageTools messageTools;
    @Inject
    protected Messages messages;

    public void initAppIntegrationComponents(Window.Editor editor, Label integrationStateLabel, Button enqueueToExportBtn) {
        // Each component is optional, and a null one is skipped.
        if (integrationStateLabel != null) {
            updateIntegrationStateLabel(editor.getItem(), integrationStateLabel);
        }

        if (enqueueToExportBtn != null) {
            AppIntegrationConfig integrationConfig = configuration.getConfigCached(AppIntegrationConfig.class);
            enqueueToExportBtn.setVisible(isEnqueueToExportBtnVisible(editor, integrationService));

            // The configured integration application name is appended to the button's current
            // caption.
            enqueueToExportBtn.setCaption(enqueueToExportBtn.getCaption() + " " + integrationConfig.getIntegrationAppName());
        }
    }

    public boolean isEnqueueToExportBtnVisible(Window.Editor editor, AppIntegrationService integrationService) {
        // The session tools are looked up by bean name on each call rather than injected.
        UserSessionTools userSessionTools = (UserSessionTools) AppBeans.get("thesis_UserSessionTools");
        // True only when all three hold: the user has either role, the item has already been
        // saved, and its type is configured for export.
        return userSessionTools.isCurrentUserInAnyRole(new String[]{"Administrators", "AppIntegrationRole"}) &&
                !PersistenceHelper.isNew(editor.getItem()) &&
                integrationService.isEntityTypeToExport(editor.getItem());
    }

    public void initAppIntegrationComponents(Window.Editor editor) {
        initAppIntegrationComponents(editor, (Label) editor.getComponent("integrationStateLabel"),
                (Button) editor.getComponent("enqueueToExportBtn"));
    }

    public void updateIntegrationStateLabel(Entity entity, Label integrationStateLabel) {
        if (integrationStateLabel == null) {
            return;
        }

        // The label is hidden for types that are not exported, and also when the export state is
        // null or empty.
        boolean isEntityTypeToExport = integrationService.isEntityTypeToExport(entity);
        integrationStateLabel.setVisible(isEntityTypeToExport);
        if (!isEntityTypeToExport) {
            return;
        }

        String exportState = integrationService.getExportState(entity);
        if (StringUtils.isEmpty(exportState)) {
            integrationStateLabel.setVisible(false);
        } else {
            integrationStateLabel.setValue(exportState);
            integrationStateLabel.setVisible(true);
        }
    }

    public void enqueueToExport(Window.Editor editor) {
        // A missing label is tolerated, since updateIntegrationStateLabel ignores null.
        enqueueToExport(editor, (Label) editor.getComponent("integrationStateLabel"));
    }

    public void enqueueToExport(Window.Editor editor, Label integrationStateLabel) {
        // The commit runs before queueing so that the export works from the saved entity.
        editor.commit();
        integrationService.enqueueToExport(editor.getItem(), ChangeType.UPDATE, true);
        // The label is refreshed after queueing so it shows the new export state.
        updateIntegrationStateLabel(editor.getItem(), integrationStateLabel);

        AppIntegrationConfig integrationConfig = configuration.getConfigCached(AppIntegrationConfig.class);
        // The message gets the entity's caption and the integration application name as its two
        // arguments.
        editor.showNotification(messages.formatMessage(editor.getMessagesPack(), "enqueueToExportSuccess.msg",
                        messageTools.getEntityCaption(editor.getItem().getMetaClass()),
                        integrationConfig.getIntegrationAppName()),
                Frame.NotificationType.HUMANIZED);
    }
}
