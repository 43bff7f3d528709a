/*
 * Builds scanning actions for attachment tables, datasources and single images, and sends a
 * listDevices command to the desktop assistant. Each create method only constructs the matching
 * action class with a fixed caption key plus the caller's window, creator or consumer, and params.
 * sendGetScannersNamesCommand sends the session id and page URL either by running a simple browser
 * script or over WebSocket, depending on the assistant integration setting.
 */
package com.telsaria.thesis.web.ui.tools;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.controllers.ControllerUtils;
import com.telsaria.thesis.web.actions.scanning.ArmScanningAction;
import com.telsaria.thesis.web.actions.scanning.FileDescriptorConsumer;
import com.telsaria.thesis.web.actions.scanning.ScanningAction;
import com.telsaria.thesis.web.actions.scanning.ScanningVersionAction;
import com.telsaria.thesis.web.actions.scanning.SingleImageScanAction;
import com.telsaria.thesis.web.actions.scanning.StreamScanningAction;
import com.telsaria.thesis.web.ui.common.attachments.ThesisCardAttachmentsFrame;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;
import com.vaadin.ui.JavaScript;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(ScanningActionsTools.NAME)
public class ScanningActionsTools {

    public static final String NAME = "thesis_ScanningActionsTools";

    protected Log log = LogFactory.getLog(SignatureActionsTools.class);

    /**
     * Command group name, used both as the notify target and inside the formatted JSON.
     */
    public static final String SCAN = "scan";


    @Inject
    protected Messages messages;

    @Inject
    protected Security security;

    @Inject
    protected AssistantIntegrationTools assistantIntegrationTools;

    /**
     * Overload that passes a new, empty, mutable parameter map to the full version.
     */
    @Nonnull
    public Action createScanAction(Table attachmentsTable, Window window, AttachmentCreator creator) {
        return createScanAction(attachmentsTable, window, creator, new HashMap<>());
    }

    @Nonnull
    public Action createStreamScanAction(Window window, AssistantIntegrationExecutor executor, Map<String, Object> params) {
        // Uses the versionFromScanner caption key, the same one as createScanVersionAction, rather
        // than fromScanner.
        return new StreamScanningAction("actions.versionFromScanner", executor, window, params);
    }

    @Nonnull
    public Action createSingleImageScanAction(String actionId, Window window,
                                              boolean disableRecognition, FileDescriptorConsumer fileConsumer) {
        // The action constructor takes the consumer before the disableRecognition flag, in the
        // opposite order to this method's parameters.
        return new SingleImageScanAction(actionId, window, fileConsumer, disableRecognition);
    }

    @Nonnull
    public Action createScanAction(Table attachmentsTable, Window window, AttachmentCreator creator,
                                   Map<String, Object> params) {
        // Only the table's datasource is passed to the action, whereas createScanVersionAction
        // passes the table itself.
        return new ScanningAction("actions.fromScanner", attachmentsTable.getDatasource(), window, creator, params);
    }

    @Nonnull
    public Action createArmScanAction(CollectionDatasource attachDs, Window window, AttachmentCreator creator,
                                      Map<String, Object> params) {
        // Same caption key as createScanAction, but the datasource is passed in directly instead
        // of being taken from a table.
        return new ArmScanningAction("actions.fromScanner", attachDs, window, creator, params);
    }

    @Nonnull
    public Action createScanVersionAction(Table attachmentsTable,
                                          ThesisCardAttachmentsFrame thesisCardAttachmentsFrame,
                                          AttachmentCreator creator,
                                          Map<String, Object> params) {
        return new ScanningVersionAction("actions.versionFromScanner", attachmentsTable, thesisCardAttachmentsFrame, creator, params);
    }

    /**
     * Only sessionId and appUrl are sent. No JavaScript function is registered to receive a
     * result, so in script mode any reply is not handled by this class.
     */
    public void sendGetScannersNamesCommand() {
        Map<String, String> jsonParamMap = new HashMap<>();
        UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();
        jsonParamMap.put("sessionId", userSession.getId().toString());
        String pageUrl = "";
        try {
            pageUrl = ControllerUtils.getLocationWithoutParams();
        } catch (Exception ignored) {
            log.warn("Couldn't get URL of current Page");
        }
        jsonParamMap.put("appUrl", pageUrl);

        // isFalse is true only for Boolean.FALSE, so a null setting sends the command over
        // WebSocket.
        if (BooleanUtils.isFalse(assistantIntegrationTools.isWebSocketEnabled())) {
            JavaScript.getCurrent().execute(String.format(assistantIntegrationTools.getSimpleScriptTemplate(),
                    assistantIntegrationTools.getIntegrationUrl(),
                    assistantIntegrationTools.formatJsonParams(SCAN,
                            "listDevices",
                            jsonParamMap)));
        } else {
            assistantIntegrationTools.notify(SCAN,
                    assistantIntegrationTools.formatJsonParams(SCAN,
                            "listDevices", jsonParamMap), createCallback());
        }
    }

    /**
     * The returned callback ignores its arguments, so in WebSocket mode the device list reply is
     * not handled here either.
     */
    public WebSocketCallback createCallback() {
        return args -> {
        };
    }
}
