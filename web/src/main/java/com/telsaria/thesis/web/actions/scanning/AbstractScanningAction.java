/*
 * Starts a scan through an external scanning assistant and, when the assistant answers "OK", hands
 * control to the subclass's openScanningWindow. actionPerform first asks the optional
 * before-action handler, then builds the request with createJsonParamMap and sends it one of two
 * ways: it registers a browser JavaScript callback and runs the integration script, or it notifies
 * over web socket with the callback from createCallback. Both callbacks handle the same two
 * answers. getScannedDocument and createAttachment are helpers for subclasses: they turn a
 * "documentInfo" status into an Attachment or a FileDescriptor, depending on the mode read from
 * the constructor map.
 */
package com.telsaria.thesis.web.actions.scanning;

import com.google.common.base.Joiner;
import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.controllers.ControllerUtils;
import com.telsaria.thesis.core.app.AssistantIntegrationService;
import com.telsaria.thesis.core.app.ImageRecognitionService;
import com.telsaria.thesis.core.config.StreamRegistrationConfig;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.global.AssistantIntegrationStatus;
import com.telsaria.thesis.web.ui.tools.AssistantIntegrationTools;
import com.telsaria.thesis.web.ui.tools.WebSocketCallback;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class to run DBS scanning action
 */
public abstract class AbstractScanningAction extends AbstractAction
        implements Action.HasBeforeActionPerformedHandler {

    protected Log log = LogFactory.getLog(AbstractScanningAction.class);

    protected Messages messages = AppBeans.get("cuba_Messages");

    public static final String MODE_DESCRIPTOR = "modeDescriptor";
    public static final String MODE_ATTACHMENT = "modeAttachment";
    public static final String SCAN = "scan";

    /**
     * Repeat interval that ArmScanningAction gives to Timer.setDelay when it polls for the scan
     * status.
     */
    public static final int timerDelay = 1000;

    /**
     * Passed as the duration to TimerBackgroundTask by ArmScanningAction.
     */
    protected int backgroundTaskDuration = 360000;


    protected AssistantIntegrationService assistantIntegrationService =
            AppBeans.get("thesis_AssistantIntegrationService");

    protected ComponentsFactory componentsFactory = AppBeans.get("cuba_ComponentsFactory");

    protected UserSessionSource userSessionSource = AppBeans.get("cuba_UserSessionSource");

    protected AssistantIntegrationTools assistantIntegrationTools = AppBeans.get("thesis_AssistantIntegrationTools");

    protected DataService dataService = AppBeans.get("cuba_DataService");

    protected ImageRecognitionService imageRecognitionService = AppBeans.get("docflow_ImageRecognitionService");

    /**
     * Gets the constructor parameters through setParams and supplies the default attachment type
     * sent in every request.
     */
    protected ScanningActionDelegate delegate = AppBeans.get("thesis_ScanningActionDelegate");

    protected CollectionDatasource<Attachment, UUID> attachDs;

    protected Window window;

    protected AttachmentCreator creator;

    /**
     * MODE_ATTACHMENT when the map is null or has no "mode" value. Any other non-empty value is
     * kept as is, so createJsonParamMap takes its non-attachment branch and getScannedDocument
     * returns null unless it equals MODE_DESCRIPTOR.
     */
    protected String mode;

    /**
     * Raw constructor parameters. "exclTypes" is read by generateExcludedTypesString, and the
     * whole map goes on to getScannedDocument.
     */
    protected Map<String,Object> map;

    protected BeforeActionPerformedHandler beforeActionPerformedHandler;

    /** Parameters: "mode" - MODE_DESCRIPTOR or MODE_ATTACHMENT (default);
     * "exclTypes" - list of attachment types which should not be shown in combobox
     * */
    public AbstractScanningAction(String id,
                                 CollectionDatasource attachDs,
                                 Window window, final AttachmentCreator creator,
                                 Map<String, Object> map) {
        super(id);
        this.attachDs = attachDs;
        this.window = window;
        this.creator = creator;
        this.map = map;
        // The value is cast to String, so a non-string "mode" entry throws ClassCastException
        // here.
        this.mode = map == null ? null : (String) map.get("mode");
        if (StringUtils.isEmpty(mode)) {
            mode = MODE_ATTACHMENT;
        }
        // Called even when map is null.
        delegate.setParams(map);
    }

    @Override
    public void actionPerform(Component component) {
        // If the handler returns false the action is cancelled. With no handler the action always
        // proceeds.
        if (beforeActionPerformedHandler != null && !beforeActionPerformedHandler.beforeActionPerformed()) {
            return;
        }
        // isFalse is true only for Boolean.FALSE. A null result therefore takes the web-socket
        // branch.
        if (BooleanUtils.isFalse(assistantIntegrationTools.isWebSocketEnabled())) {
            // Registered before the script runs, so the browser can call back under this name. The
            // first argument's "result" field is read: "waiting" shows a warning, "OK" opens the
            // window, and any other value is ignored.
            JavaScript.getCurrent().addFunction("com.telsaria.tezis.executeAction", (JavaScriptFunction & Serializable) arguments -> {
                final String result = arguments.getObject(0).get("result").asString();
                if ("waiting".equals(result)) {
                    App.getInstance().getWindowManager().showNotification(messages.getMessage(AbstractScanningAction.class, "assistantWaiting"), Frame.NotificationType.WARNING);
                } else if ("OK".equals(result)) {
                    openScanningWindow();
                }
            });
            assistantIntegrationTools.addNeedStartReminderJavascriptFunction();
            executeJavaScript(createJsonParamMap());
        } else {
            notifyFromWebSocket(createJsonParamMap());
        }
    }


    /**
     * Web-socket counterpart of the JavaScript callback. It receives the result string directly
     * and handles "waiting" and "OK" the same way.
     */
    public WebSocketCallback createCallback() {
        return args -> {
            if ("waiting".equals(args)) {
                App.getInstance().getWindowManager().showNotification(messages.getMessage(AbstractScanningAction.class, "assistantWaiting"), Frame.NotificationType.WARNING);
            } else if ("OK".equals(args)) {
                openScanningWindow();
            }
        };
    }

    /**
     * Every value is a string. A fresh map is built on each call, so the "uuid" entry differs from
     * one request to the next.
     */
    protected Map<String, String> createJsonParamMap() {
        Map<String, String> jsonParamMap = new HashMap<>();

        jsonParamMap.put("serviceUrl", ControllerUtils.getWebControllerURL("/a_dbs"));

        UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();

        jsonParamMap.put("sessionId", userSession.getId().toString());

        // Attachment mode sends recognition settings. Every other mode sends the default scanner
        // name and "isStream".
        if (mode.equals(MODE_ATTACHMENT)) {
            ThesisConfig config = AppBeans.get(Configuration.class).getConfig(ThesisConfig.class);
            jsonParamMap.put("recognitionEnabled", String.valueOf(imageRecognitionService.getRecognitionEnabled()));
            jsonParamMap.put("recognizeByDefault",  String.valueOf(config.getUseRecognitionServiceOnScanByDefault()));
            jsonParamMap.put("recognizedOutFormat", imageRecognitionService.getOutputFormat());
        } else {
            StreamRegistrationConfig ssConfig = AppBeans.get(ClientConfiguration.class)
                    .getConfigCached(StreamRegistrationConfig.class);
            jsonParamMap.put("defaultNameScanner", ssConfig.getScannerDefault());
            jsonParamMap.put("isStream", "true");
        }

        jsonParamMap.put("appDebug", "true");

        jsonParamMap.put("locale", userSession.getLocale().toString());

        jsonParamMap.put("attachmentTypeName", "wf$AttachmentType");
        // getDefaultAttachmentType must not return null here, or this throws NullPointerException.
        jsonParamMap.put("defaultAttachmentTypeId", delegate.getDefaultAttachmentType().getId().toString());

        String pageUrl = "";
        // If the page URL cannot be read, only a warning is logged and "appUrl" is sent as an
        // empty string, so the request still goes out.
        try {
            pageUrl = ControllerUtils.getLocationWithoutParams();
        } catch (Exception ignored){
            log.warn("Couldn't get URL of current Page");
        }
        jsonParamMap.put("appUrl", pageUrl);

        jsonParamMap.put("uuid", UUID.randomUUID().toString());

        jsonParamMap.put("exclTypes", generateExcludedTypesString());

        return jsonParamMap;
    }

    /**
     * Joins the "exclTypes" list with commas, for example ["a","b"] gives "a,b". It returns null
     * when there is no map or no list, and null is then stored as the "exclTypes" value.
     */
    protected String generateExcludedTypesString() {
        String excludedTypesString = null;
        if (map != null) {
            List<String> excludedTypes = (List<String>) map.get("exclTypes");
            if (excludedTypes != null) {
                excludedTypesString = Joiner.on(",").join(excludedTypes);
            }
        }
        return excludedTypesString;
    }

    /**
     * Called from either callback once the assistant reports "OK".
     */
    protected abstract void openScanningWindow();

    /**
     * The script template is filled by String.format with the integration URL first and the
     * formatted parameters second, so its placeholders must follow that order.
     */
    protected void executeJavaScript(Map<String, String> jsonParamMap) {
        JavaScript.getCurrent().execute(String.format(assistantIntegrationTools.getScriptTemplate(),
                assistantIntegrationTools.getIntegrationUrl(), assistantIntegrationTools.formatJsonParams(
                        SCAN,SCAN, jsonParamMap)));
    }

    protected void notifyFromWebSocket(Map<String, String> jsonParamMap) {
        assistantIntegrationTools.notify(SCAN,assistantIntegrationTools.formatJsonParams(SCAN,SCAN, jsonParamMap), createCallback());
    }

    /**
     * Only a status named "documentInfo" gives a result, otherwise null. The value is split on '|'
     * into field 0 (file descriptor id), field 2 (name), field 3 (attachment type id) and an
     * optional field 4 (comment); field 1 is not read. For example "d|x|scan.pdf|t" gives name
     * "scan.pdf" and comment "". Fewer than four fields throws ArrayIndexOutOfBoundsException.
     */
    protected Entity getScannedDocument(AssistantIntegrationStatus status, String mode, AttachmentCreator creator, Map<String, Object> map) {
        Entity uploaded = null;
        if (status.getStatusName().equals("documentInfo")) {
            String[] docInfo = status.getValue().split("\\|");
            UUID documentId = UuidProvider.fromString(docInfo[0]);
            String name = docInfo[2];
            UUID attachmentTypeId = UuidProvider.fromString(docInfo[3]);
            String comment = (docInfo.length > 4) ? docInfo[4] : "";

            if (mode.equals(MODE_ATTACHMENT)) {
                uploaded = createAttachment(name, comment, attachmentTypeId, creator);
                ((Attachment) uploaded).setFile((FileDescriptor) dataService.load(new LoadContext(FileDescriptor.class).setId(documentId)));
            } else if (mode.equals(MODE_DESCRIPTOR)) {
                uploaded = dataService.load(new LoadContext(FileDescriptor.class).setId(documentId));
            }
        }
        return uploaded;
    }

    /**
     * The attachment comes from the creator with its name and comment set. The type is set only if
     * the id loads an AttachmentType; otherwise whatever type the creator gave is kept.
     */
    protected Attachment createAttachment(String name, String comment, UUID attachmentType, AttachmentCreator creator) {
        Attachment attachment = creator.createObject();

        attachment.setComment(comment);
        attachment.setName(name);

        AttachmentType aType = dataService.load(new LoadContext<>(AttachmentType.class).setId(attachmentType));
        if (aType != null) {
            attachment.setAttachType(aType);
        }

        return attachment;
    }

    public BeforeActionPerformedHandler getBeforeActionPerformedHandler() {
        return beforeActionPerformedHandler;
    }

    /**
     * The handler is consulted at the start of actionPerform.
     */
    @Override
    public void setBeforeActionPerformedHandler(BeforeActionPerformedHandler handler) {
        this.beforeActionPerformedHandler = handler;
    }
}
