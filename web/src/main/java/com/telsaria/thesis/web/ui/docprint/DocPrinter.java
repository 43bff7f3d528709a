/*
 * A dialog lets the user pick attachments of the selected cards from a tree and hands the
 * selection to an external assistant program, which downloads or prints the files and can also
 * produce an HTML inventory of them. The action handlers build a JSON tree of file groups in
 * prepareAttachmentsParams, add session and option values from createJsonParams, and send the
 * result through executeCommand, either as browser JavaScript or over a web socket. A repeating
 * timer then polls the integration service for statuses keyed by session id and action name.
 * handleMessage turns each status into notifications, button state and changes to the two
 * in-progress flags. When the assistant reports the file info for the inventory, the window
 * renders a FreeMarker template from fileInfoList and sends a second command to create it.
 */
package com.telsaria.thesis.web.ui.docprint;

import com.google.gson.Gson;
import com.telsaria.cuba.core.app.ServerInfoService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.app.core.file.FileDownloadHelper;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.Timer;
import com.telsaria.cuba.gui.components.TreeTable;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.controllers.ControllerUtils;
import com.telsaria.cuba.web.gui.components.WebFilter;
import com.telsaria.reports.exception.ReportingException;
import com.telsaria.thesis.core.app.AssistantIntegrationService;
import com.telsaria.thesis.core.entity.print.AttachmentPrintItem;
import com.telsaria.thesis.core.entity.print.DocumentPrintItem;
import com.telsaria.thesis.core.entity.print.PrintItem;
import com.telsaria.thesis.core.global.AssistantIntegrationStatus;
import com.telsaria.thesis.web.ui.tools.AssistantIntegrationTools;
import com.telsaria.thesis.web.ui.tools.WebSocketCallback;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Actions set the in-progress flags and the timer, status handling clears them, and closing the
 * window resets them.
 */
public class DocPrinter extends AbstractWindow {

    /**
     * Serves as the status action name that the timer polls for download and print progress, and
     * as the first argument to formatJsonParams and notify for every command this window sends.
     */
    protected static final String PRINT = "print";
    /**
     * Status action name under which the assistant reports inventory progress; it is polled only
     * while isInProgressInventory is set.
     */
    protected static final String PRINT_FOR_INVENTORY = "printForInventory";
    /**
     * Command names passed to executeCommand; PRINT_FILES and DOWNLOAD_FILES start the timer,
     * CREATE_INVENTORY does not.
     */
    protected static final String DOWNLOAD_FILES = "downloadFiles";
    protected static final String PRINT_FILES = "printFiles";
    protected static final String CANCEL_COMMAND = "cancel";

    /**
     * Status names that handleMessage compares with AssistantIntegrationStatus.getStatusName();
     * several also serve as keys for getMessage.
     */
    protected static final String NO_DEFAULT_PRINTER = "noDefaultPrinter";
    protected static final String ALL_FILES_DOWNLOADED = "allFilesDownloaded";
    protected static final String PRINT_SUCCESS= "printSuccess";
    protected static final String UNLOCK_COMPONENTS = "unlockComponents";
    protected static final String PRINTING_IN_PROCESS = "printingInProcess";
    protected static final String NOT_DOWNLOADED_FILES = "notDownloadedFiles";
    protected static final String NOT_PRINTED_FILES = "notPrintedFiles";
    protected static final String FILEINFO_MAP_FOR_INVENTORY = "fileInfoMapForInventory";
    protected static final String CREATE_INVENTORY = "createInventory";
    private static final String INVENTORY_CREATE_SUCCESS = "inventoryCreateSuccess";
    protected static final String INVENTORY_CREATING_ERROR = "inventoryCreatingError";
    protected static final String DOWNLOAD_ERROR = "downloadError";
    protected static final String PRINT_ERROR = "printError";
    /**
     * Poll interval of the status timer in milliseconds, so pending statuses are checked about
     * once per second.
     */
    public static final int timerDelay = 1000;

    /**
     * True while a download or print command is running; the timer polls the PRINT status while it
     * is set and stops once both flags are false.
     */
    protected boolean isInProgress = false;
    /**
     * True while the inventory is expected or being created; cleared by the inventory branches of
     * handleMessage.
     */
    protected boolean isInProgressInventory = false;
    /**
     * Set by each action before sending its command and read later, when the file info status
     * arrives, to choose the "download" or "print" inventory template.
     */
    protected boolean withoutPrinting = true;
    /**
     * Login and formatted time are captured once in init and go into the template model for every
     * inventory rendered in this window.
     */
    protected String userLogin;
    protected String currentTime;

    /**
     * Rebuilt on each call to prepareAttachmentsParams; the actions then flatten its groups into
     * fileInfoList.
     */
    protected FilesGroup rootFilesGroup;
    /**
     * Flat list of every selected file, cleared and refilled before each command; it is the
     * fileInfoList seen by the inventory template.
     */
    protected List<FileInfo> fileInfoList = new ArrayList<>();
    /**
     * Replaced with the map the assistant reports under resultFileInfoMap in the file info status.
     */
    protected Map<UUID, String> filePathsMap = new HashMap<>();
    protected Set<String> organizationNames = new HashSet<>();

    protected WebFilter filter;
    /**
     * These helpers are looked up by bean name when the window object is constructed, before init
     * runs.
     */
    protected AssistantIntegrationTools assistantIntegrationTools =
            (AssistantIntegrationTools)AppBeans.get("thesis_AssistantIntegrationTools");
    protected AssistantIntegrationService assistantIntegrationService =
            (AssistantIntegrationService)AppBeans.get("thesis_AssistantIntegrationService");
    protected ComponentsFactory componentsFactory = (ComponentsFactory) AppBeans.get("cuba_ComponentsFactory");

    protected Timer timer;

    protected Log log = LogFactory.getLog(DocPrinter.class);

    /**
     * Tree datasource of PrintItem rows: root items are documents, and their children are
     * attachments or nested documents.
     */
    @Inject
    protected PrintTreeDatasource attachmentsDs;

    @Inject
    protected TreeTable docAttachementsTable;

    @Inject
    protected Button printBtn;

    @Inject
    protected Button downloadBtn;

    @Inject
    protected Button checkAllBtn;

    @Inject
    protected Button uncheckAllBtn;

    @Inject
    protected Button closeBtn;

    @Inject
    protected CheckBox inventoryOutput;

    @Inject
    protected CheckBox withDelay;

    @Inject
    protected CheckBox withComments;

    @Inject
    protected BoxLayout appletContainer;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // The caller must pass selectedDocs, because isEmpty is called on it; parents,
        // organizationNames and filter are read as given.
        Set<Card> selectedDocs = (Set<Card>) params.get("selectedDocs");
        Map<UUID, Card> parents = (Map<UUID, Card>) params.get("parents");
        organizationNames = (Set<String>) params.get("organizationNames");
        filter = (WebFilter) params.get("filter");

        // All three options start checked.
        inventoryOutput.setValue(true);
        withDelay.setValue(true);
        withComments.setValue(true);

        // The datasource is filled and the dialog sized only when documents were passed; otherwise
        // the tree stays empty.
        if (!selectedDocs.isEmpty()) {
            attachmentsDs.setCards(selectedDocs);
            attachmentsDs.setParents(parents);
            attachmentsDs.refresh();

            getDialogOptions()
                    .setWidth(860)
                    .setHeight(500)
                    .setResizable(true);
        }

        addAction(new DownloadAttachmentsAction());
        addAction(new PrintAttachmentsAction());
        addAction(new CheckAll());
        addAction(new UncheckAll());
        addAction(new CloseAction());

        initAttachmentColumns();

        // Leaving the window clears both flags and stops the timer, which in turn fires the stop
        // listener that clears the leftover statuses and waiting identifiers.
        addListener(actionId -> {
            if (isInProgressInventory || isInProgress) {
                isInProgressInventory = false;
                isInProgress = false;
            }
            timer.stop();
        });

        // Roots are unchecked first; the next loop then checks only attachment rows whose type
        // equals the literal compared there, so the table opens with just those selected.
        for (UUID uuid : attachmentsDs.getRootItemIds()) {
            PrintItem printItem = attachmentsDs.getItem(uuid);
            printItem.setChecked(false);
        }

        for (UUID uuid : attachmentsDs.getItemIds()) {
            PrintItem attachmentPrintItem = attachmentsDs.getItem(uuid);
            String type = attachmentPrintItem.getAttachmentType();
            if (attachmentPrintItem instanceof AttachmentPrintItem && "Оригинал".equals(type))
                attachmentPrintItem.setChecked(true);
        }

        // The substituted user's login is used when a substitution is active, matching the login
        // sent in createJsonParams.
        UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();
        User user = userSession.getCurrentOrSubstitutedUser();
        userLogin = user.getLogin();

        Date d = Calendar.getInstance().getTime();
        // The pattern has two spaces between the date and the time, and the text is inserted
        // unchanged into the inventory.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy  HH:mm");
        currentTime = dateFormat.format(d);

        // The timer is attached here but not started; startTimer starts it when a download or
        // print command begins.
        timer = createTimer();
        addTimer(timer);
    }

    /**
     * On each tick the timer checks one status per active flag and stops itself once neither flag
     * is set. The stop listener then clears statuses and waiting identifiers for both actions, so
     * a late result cannot reach the next run.
     */
    protected Timer createTimer() {
        Timer timer = componentsFactory.createTimer();
        timer.addTimerActionListener(e -> {
            if (isInProgress) checkStatus(timer, PRINT);
            if (isInProgressInventory) checkStatus(timer, PRINT_FOR_INVENTORY);
            if (!isInProgressInventory && !isInProgress) {
                timer.stop();
            }
        });

        timer.addTimerStopListener(e -> {
            removeWaitingIdentifierForTimer(PRINT);
            removeWaitingIdentifierForTimer(PRINT_FOR_INVENTORY);
        });

        timer.setDelay(timerDelay);
        timer.setRepeating(true);
        return timer;
    }

    /**
     * Removes the pending status if there is one and always removes the waiting identifier, so the
     * service stops collecting statuses for this session and action.
     */
    protected void removeWaitingIdentifierForTimer(String statusAction) {
        UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();
        if (assistantIntegrationService.getStatus(userSession.getId().toString(), statusAction) != null) {
            assistantIntegrationService.removeStatus(userSession.getId().toString(), statusAction);
        }
        assistantIntegrationService.removeWaitingIdentifier(userSession.getId().toString(), statusAction);
    }

    /**
     * Reads at most one status per call and removes it only after handleMessage succeeds, so a
     * status is handled once. If handling throws, the timer is stopped before rethrowing so the
     * same failure is not raised every second; in that case the status is left in place.
     */
    protected void checkStatus(Timer timer, String actionName) {
        UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();
        AssistantIntegrationStatus status = assistantIntegrationService
                .getStatus(userSession.getId().toString(), actionName);
        if (status != null) {
            try {
                handleMessage(status);
                assistantIntegrationService.removeStatus(userSession.getId().toString(), actionName);
            } catch (Exception e) {
                timer.stop();
                throw e;
            }
        }
    }

    /**
     * Registers waiting identifiers for both actions and then removes statuses until getStatus
     * returns null, so statuses queued before this run are never handled. Only then does the timer
     * start.
     */
    protected void startTimer(Timer timer) {
        UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();
        assistantIntegrationService.addWaitingIdentifier(userSession.getId().toString(), PRINT);
        while (assistantIntegrationService.getStatus(userSession.getId().toString(), PRINT) != null) {
            assistantIntegrationService.removeStatus(userSession.getId().toString(), PRINT);
        }
        assistantIntegrationService.addWaitingIdentifier(userSession.getId().toString(), PRINT_FOR_INVENTORY);
        while (assistantIntegrationService.getStatus(userSession.getId().toString(), PRINT_FOR_INVENTORY) != null) {
            assistantIntegrationService.removeStatus(userSession.getId().toString(), PRINT_FOR_INVENTORY);
        }
        timer.start();
    }

    /**
     * One label per item is kept in columnCache, keyed by item id, so repaints reuse it instead of
     * building a new component each time.
     */
    protected void initAttachmentColumns(){
        // Это для оптимизации, обычный generatedColumn
        // создаёт компонент при каждой перерисовке
        // а нам фиг нужно пересоздавать.
        final HashMap<UUID, Component> columnCache = new HashMap<>();
        // Размер файла.
        docAttachementsTable.addGeneratedColumn("fileSize", attach -> {
            PrintItem printItem = (PrintItem) attach;
            if (columnCache.containsKey(printItem.getId())) {
                return columnCache.get(printItem.getId());
            }

            Attachment attachment = printItem.getAttachment();
            Label fileSizeLabel = componentsFactory.createComponent(Label.class);
            fileSizeLabel.setWidth("-1px");
            // The label is cached before its value is set; rows without an attachment, such as
            // document rows, keep an empty label.
            columnCache.put(printItem.getId(), fileSizeLabel);

            if (attachment != null) {
                String fileSize = FileDownloadHelper.formatFileSize(attachment.getFile().getSize());
                fileSizeLabel.setValue(fileSize);
            }
            return fileSizeLabel;
        });
    }

    /**
     * The map holds exactly one entry, the status name with its value, so only the first branch
     * whose key matches and whose value is non-null runs. Download and print branches clear only
     * isInProgress and inventory branches only isInProgressInventory, so the timer keeps polling
     * the other action until it ends.
     */
    private void handleMessage(AssistantIntegrationStatus status) {
        Map<String, Object> variables = new HashMap<>();
        variables.put(status.getStatusName(), status.getValue());
        // Clears both flags, so the timer stops on its next tick. Only the print button is
        // disabled here.
        if (variables.get(NO_DEFAULT_PRINTER) != null) {
            showNotification(getMessage(NO_DEFAULT_PRINTER), Frame.NotificationType.WARNING);
            printBtn.setEnabled(false);
            isInProgress = false;
            isInProgressInventory = false;
        } else if (variables.get(ALL_FILES_DOWNLOADED) != null) {
            // The count arrives as a string and is substituted into the localized message with
            // String.format.
            String count = (String) variables.get(ALL_FILES_DOWNLOADED);
            showNotification(String.format(getMessage(ALL_FILES_DOWNLOADED), count),
                    Frame.NotificationType.HUMANIZED);
            setButtonsEnabled(true);
            isInProgress = false;
        } else if (variables.get(UNLOCK_COMPONENTS) != null) {
            showNotification(getMessage("printingWasCanceled"), Frame.NotificationType.HUMANIZED);
            setButtonsEnabled(true);
            isInProgress = false;
            isInProgressInventory = false;
        } else if (variables.get(PRINT_SUCCESS) != null) {
            String count = (String) variables.get(PRINT_SUCCESS);
            showNotification(String.format(getMessage("printingCompleted"), count),
                    Frame.NotificationType.HUMANIZED);
            setButtonsEnabled(true);
            isInProgress = false;
         } else if (variables.get(PRINTING_IN_PROCESS) != null) {
            setButtonsEnabled(false);
            isInProgress = true;
        } else if (variables.get(PRINT_ERROR) != null) {
            showNotification(getMessage(PRINT_ERROR), Frame.NotificationType.ERROR);
            setButtonsEnabled(true);
            isInProgress = false;
        } else if (variables.get(DOWNLOAD_ERROR) != null) {
            showNotification(getMessage(DOWNLOAD_ERROR), Frame.NotificationType.ERROR);
            setButtonsEnabled(true);
            isInProgress = false;
        } else if (variables.get(INVENTORY_CREATING_ERROR) != null) {
            showNotification(getMessage("inventoryError"), Frame.NotificationType.ERROR);
            setButtonsEnabled(true);
            isInProgressInventory = false;
        } else if ((variables.get(NOT_DOWNLOADED_FILES) != null) || (variables.get(NOT_PRINTED_FILES) != null)) {
            Window window = openWindow("notDownloadedFilesList", WindowManager.OpenType.DIALOG, variables);
            window.getDialogOptions().setWidth(800).setHeight(275);
            setButtonsEnabled(true);
            isInProgress = false;
        } else if (variables.get(INVENTORY_CREATE_SUCCESS) != null) {
            isInProgressInventory = false;
            if (!isInProgress)
                setButtonsEnabled(true);
        } else if (variables.get(FILEINFO_MAP_FOR_INVENTORY) != null) {
            Gson gson = new Gson();
            String jsonHex = (String) variables.get(FILEINFO_MAP_FOR_INVENTORY);
            String json = null;
            try {
                json = new String(Hex.decodeHex(jsonHex.toCharArray()), "UTF-8");
            } catch (DecoderException | UnsupportedEncodingException e) {
                e.printStackTrace();
                // A value that cannot be decoded ends only the inventory part; a print or download
                // in progress is not affected.
                isInProgressInventory = false;
                return;
            }
            Map<String, String> params = gson.fromJson(json, Map.class);
            filePathsMap = gson.fromJson(params.get("resultFileInfoMap"), Map.class);

            Map<String, String> jsonParamMap = createJsonParams();
            if (withoutPrinting)
                jsonParamMap.put("args", gson.toJson(createInventory("download"), String.class));
            else
                jsonParamMap.put("args", gson.toJson(createInventory("print"), String.class));

            jsonParamMap.put("downloadDirectory", params.get("downloadDirectory"));
            jsonParamMap.put("withoutPrinting", params.get("withoutPrinting"));
            isInProgressInventory = true;
            setButtonsEnabled(false);
            // The timer is not restarted, because it is still running and restarting would again
            // clear the waiting identifiers and statuses registered for this run.
            executeCommand(jsonParamMap, CREATE_INVENTORY, false);
        }
    }

    /**
     * startTimers is true only for the initial download or print commands. BooleanUtils.isFalse is
     * true only for Boolean.FALSE, so a null setting takes the web socket path.
     */
    protected void executeCommand(Map<String, String> jsonParamMap, String commandName, boolean startTimers) {
        if (startTimers) startTimer(timer);
        if (BooleanUtils.isFalse(assistantIntegrationTools.isWebSocketEnabled())) {
            // Each call registers two browser-callable functions under fixed names, which the
            // executed script can call back; registering again under the same name replaces the
            // earlier function.
            JavaScript.getCurrent().addFunction(
                    "com.telsaria.tezis.executeAction", (JavaScriptFunction & Serializable) arguments -> {
                        String result = arguments.getObject(0).get("result").asString();

                        // A "waiting" result unlocks the buttons, but the in-progress flags stay
                        // as they were.
                        if ("waiting".equals(result)) {
                            App.getInstance().getWindowManager().showNotification("assistantWaiting",
                                    Frame.NotificationType.WARNING);
                            setButtonsEnabled(true);
                        }
                    });

            JavaScript.getCurrent().addFunction(
                    "com.telsaria.tezis.showNeedConnectAssistant", (JavaScriptFunction & Serializable) arguments -> {
                        Messages messages = AppBeans.get(Messages.class);
                        App.getInstance().getWindowManager().showNotification(
                                messages.getMessage(AssistantIntegrationTools.class, "needReminderRunning"),
                                Frame.NotificationType.WARNING);
                        assistantIntegrationTools.notify(null, null, null);
                        setButtonsEnabled(true);
                    });

            executeJavaScript(jsonParamMap, commandName);
        } else {
            notifyFromWebSocket(jsonParamMap, commandName);
        }
    }

    /**
     * Locks or unlocks every control that could start a new command or close the window, plus the
     * tree's expand action when it exists.
     */
    private void setButtonsEnabled(boolean enabled) {
        closeBtn.setEnabled(enabled);
        checkAllBtn.setEnabled(enabled);
        uncheckAllBtn.setEnabled(enabled);
        printBtn.setEnabled(enabled);
        downloadBtn.setEnabled(enabled);
        if(docAttachementsTable != null && docAttachementsTable.getAction("expand") != null){
            docAttachementsTable.getAction("expand").setEnabled(enabled);
        }
    }

    /**
     * Performs the same reset as the close listener registered in init; stopping the timer fires
     * its stop listener before the window closes.
     */
    @Override
    public boolean close(String actionId) {
        if (isInProgress || isInProgressInventory){
            isInProgress = false;
            isInProgressInventory = false;
        }
        timer.stop();
        return super.close(actionId);
    }

    /**
     * Every value is a string; printDelay is taken as read from the application property, and the
     * two option checkboxes are sent as "true" or "false".
     */
    protected Map<String, String> createJsonParams() {
        Map<String, String> jsonParamMap = new HashMap<>();

        UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();
        jsonParamMap.put("locale", userSession.getLocale().toString());
        jsonParamMap.put("sessionId", userSession.getId().toString());
        jsonParamMap.put("serviceUrl", ControllerUtils.getWebControllerURL("/download"));
        jsonParamMap.put("appDebug", "true");
        jsonParamMap.put("printDelay", AppContext.getProperty("thesis.printDelay"));

        // If the page location cannot be read, appUrl is sent as an empty string and a warning is
        // logged.
        String pageUrl = "";
        try {
            pageUrl = ControllerUtils.getLocationWithoutParams();
        } catch (Exception ignored) {
            log.warn("Couldn't get URL of current Page");
        }
        jsonParamMap.put("appUrl", pageUrl);

        User user = userSession.getCurrentOrSubstitutedUser();
        jsonParamMap.put("userLogin", user.getLogin());

        ServerInfoService service = AppBeans.get("cuba_ServerInfoService");
        String releaseNumber = service.getReleaseNumber();
        jsonParamMap.put("thesisVersion", releaseNumber);

        jsonParamMap.put("inventoryOutput", inventoryOutput.getValue().toString());
        jsonParamMap.put("withDelay", withDelay.getValue().toString());

        return jsonParamMap;
    }

    /**
     * The tool's script template is filled with the integration URL and the formatted parameters,
     * in that order.
     */
    protected void executeJavaScript(Map<String, String> jsonParamMap, String commandName) {
        JavaScript.getCurrent().execute(
                String.format(assistantIntegrationTools.getScriptTemplate(),
                        assistantIntegrationTools.getIntegrationUrl(),
                        assistantIntegrationTools.formatJsonParams(PRINT, commandName, jsonParamMap)));
    }

    /**
     * Sends over the web socket; its callback reacts only to "waiting", and all other progress
     * arrives through the polled statuses.
     */
    protected void notifyFromWebSocket(Map<String, String> jsonParamMap, String commandName) {
        assistantIntegrationTools.notify(
                PRINT, assistantIntegrationTools.formatJsonParams(PRINT, commandName, jsonParamMap), createCallback());
    }

    public WebSocketCallback createCallback() {
        return args -> {
            if ("waiting".equals(args)) {
                App.getInstance().getWindowManager().showNotification("assistantWaiting",
                        Frame.NotificationType.WARNING);
                setButtonsEnabled(true);
            }
        };
    }

    /**
     * Walks at most two levels below each root. A root or nested document is included when
     * hasChecked is true, and an attachment when getChecked is true; items under a nested document
     * are treated as attachments. Returns either no elements or one JSON string of the whole tree.
     */
    protected List<String> prepareAttachmentsParams() {
        List<String> paramsList = new ArrayList<>();
        rootFilesGroup = null;
        rootFilesGroup = new FilesGroup("root");
        for (UUID uuid : attachmentsDs.getRootItemIds()) {
            DocumentPrintItem item = (DocumentPrintItem) attachmentsDs.getItem(uuid);
            if (item.hasChecked()) {
                FilesGroup filesGroup = new FilesGroup(item.getItem().getInstanceName());
                for (PrintItem child : item.getChilds()) {
                    if (child instanceof DocumentPrintItem) {
                        if (child.hasChecked()) {
                            FilesGroup childFilesGroup = new FilesGroup(child.getItem().getInstanceName());
                            for (PrintItem innerItem : ((DocumentPrintItem) child).getChilds()) {
                                if (innerItem.getChecked()) {
                                    childFilesGroup.getFileInfoList().add(createFileInfo(innerItem));
                                }
                            }
                            filesGroup.getFilesGroupList().add(childFilesGroup);
                        }
                    } else {
                        if (child.getChecked()) {
                            filesGroup.getFileInfoList().add(createFileInfo(child));
                        }
                    }
                }
                rootFilesGroup.getFilesGroupList().add(filesGroup);
            }
        }
        // Files are never added directly to the root group, so the list is non-empty exactly when
        // at least one root document passed hasChecked, even if its group has no files.
        if ((!rootFilesGroup.getFilesGroupList().isEmpty()) || (!rootFilesGroup.getFileInfoList().isEmpty())) {
            Gson gson = new Gson();
            String json = gson.toJson(rootFilesGroup);
            paramsList.add(json);
        }
        return paramsList;
    }

    /**
     * The item must wrap a CardAttachment. The file name is built from the descriptor id and
     * extension, for example id X with extension "pdf" gives "X.pdf".
     */
    protected FileInfo createFileInfo(PrintItem item) {
        CardAttachment attachment = (CardAttachment) item.getItem();
        FileDescriptor file = attachment.getFile();
        return new FileInfo(file.getId().toString(),
                file.getExtension(),
                file.getId() + "." + file.getExtension(),
                attachment.getName(),
                attachment.getCreateTs(),
                attachment.getCreatedBy(),
                attachment.getAttachType().getLocName(),
                attachment.getFile() != null ?
                        FileDownloadHelper.formatFileSize(file.getSize(), 0) : null,
                attachment.getVersion().toString());
    }

    /**
     * Depth-first: each group's own files come before those of its subgroups. It appends to
     * fileInfoList without clearing it, so callers clear the list first.
     */
    public void createFileInfoList(List<FilesGroup> filesGroupList) {
        for(FilesGroup filesGroup : filesGroupList) {
            fileInfoList.addAll(filesGroup.getFileInfoList());
            createFileInfoList(filesGroup.getFilesGroupList());
        }
    }

    /**
     * Both the writer in writeHtmlDocument and the String constructor here use the platform
     * default charset, so the bytes are decoded with the charset that wrote them.
     */
    public String createInventory(String templateType) {
        final ByteArrayOutputStream htmlOutputStream = new ByteArrayOutputStream();
        writeHtmlDocument(htmlOutputStream, templateType);
        return new String(htmlOutputStream.toByteArray());
    }

    /**
     * Closing the writer flushes the rendered text into the stream before the caller reads its
     * bytes. Any failure other than ReportingException is wrapped in one.
     */
    private void writeHtmlDocument(OutputStream outputStream, String templateType) {
        Map templateModel = getTemplateModel();
        Template htmlTemplate = getTemplate(templateType);
        Writer htmlWriter = new OutputStreamWriter(outputStream);
        try {
            htmlTemplate.process(templateModel, htmlWriter);
            htmlWriter.close();
        } catch (ReportingException e) {
            throw e;
        } catch (Exception e) {
            throw new ReportingException(e);
        }
    }

    /**
     * The template can use three keys: fileInfoList, currentTime and userLogin.
     */
    protected Map getTemplateModel() {
        Map<String, Object> model = new HashMap<>();
        model.put("fileInfoList", fileInfoList);
        model.put("currentTime", currentTime);
        model.put("userLogin", userLogin);
        return model;
    }

    /**
     * Builds a new FreeMarker configuration for each call, with a loader that holds only this one
     * template and uses its path as the name.
     */
    private Template getTemplate(String fileName) {
        String path = getTemplatePath(fileName);
        String templateContent = readTemplateFile(path);
        StringTemplateLoader stringLoader = new StringTemplateLoader();
        stringLoader.putTemplate(path, templateContent);
        Configuration fmConfiguration = new Configuration();
        fmConfiguration.setTemplateLoader(stringLoader);
        fmConfiguration.setDefaultEncoding("UTF-8");
        Template htmlTemplate ;
        try {
            htmlTemplate = fmConfiguration.getTemplate(path);
        } catch (Exception e) {
            throw new ReportingException(e);
        }

        return htmlTemplate;
    }

    /**
     * A UI language starting with "ru" picks the templates_ru folder, so "print" resolves to
     * templates_ru/print.ftl; any other language gives templates/print.ftl.
     */
    protected String getTemplatePath(String fileName) {
        String suffix = App.getInstance().getLocale().getLanguage().startsWith("ru") ? "_ru" : "";
        return "com/telsaria/thesis/web/ui/docprint/templates" + suffix + "/" + fileName + ".ftl";
    }

    /**
     * Reads the classpath resource line by line and appends the platform line separator after
     * every line, including the last. On an IOException the text read so far is returned.
     */
    public String readTemplateFile(String path) {
        StringBuilder stringBuilder = new StringBuilder();
        try (	InputStream resource = this.getClass().getClassLoader().getResourceAsStream(path);
             InputStreamReader inputStreamReader = new InputStreamReader(resource, "UTF-8");
             BufferedReader reader = new BufferedReader(inputStreamReader))
        {

            String ls = System.getProperty("line.separator");
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(ls);
            }
        } catch (IOException ignored) {}

        return stringBuilder.toString();
    }

    public String getUserLogin() {
        return userLogin;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    protected class CloseAction extends AbstractAction {

        protected CloseAction() {
            super("closeAction");
        }

        @Override
        public void actionPerform(Component component) {
            // Goes through the overridden close, so the flags are reset and the timer stopped.
            close(COMMIT_ACTION_ID);
        }
    }


    protected class UncheckAll extends AbstractAction {

        protected UncheckAll() {
            super("uncheckAll");
        }

        @Override
        public void actionPerform(Component component) {
            // Only root items are changed; children are left to however setChecked treats them.
            for (UUID uuid : attachmentsDs.getRootItemIds()) {
                PrintItem printItem = attachmentsDs.getItem(uuid);
                printItem.setChecked(false);
            }
        }

        @Override
        public String getCaption() {
            // The empty caption means no text is taken from the action for its button.
            return "";
        }

    }

    protected class CheckAll extends AbstractAction {

        protected CheckAll() {
            super("checkAll");
        }

        @Override
        public void actionPerform(Component component) {
            // Like UncheckAll, it changes only the root items.
            for (UUID uuid : attachmentsDs.getRootItemIds()) {
                PrintItem printItem = attachmentsDs.getItem(uuid);
                printItem.setChecked(true);
            }
        }

        @Override
        public String getCaption() {
            return "";
        }
    }

    protected class PrintAttachmentsAction extends AbstractAction {

        protected PrintAttachmentsAction() {
            super("printAttachments");
        }

        @Override
        public void actionPerform(Component component) {
            // Must be set before sending, because handleMessage reads it when the file info status
            // arrives to choose the "print" template.
            withoutPrinting = false;
            List<String> paramsList = prepareAttachmentsParams();
            if (!paramsList.isEmpty()) {
                fileInfoList.clear();
                createFileInfoList(rootFilesGroup.getFilesGroupList());
                isInProgress = true;
                // The inventory flag is raised only when the inventory option is checked, so the
                // timer waits for an inventory result only in that case.
                if(inventoryOutput.getValue())
                    isInProgressInventory = true;
                setButtonsEnabled(false);
                startPrint(paramsList);
            } else showNotification(getMessage("noSelectedItems"), Frame.NotificationType.HUMANIZED);
        }

        protected void startPrint(List<String> params) {
            Map<String, String> jsonParamMap = createJsonParams();
            Gson gson = new Gson();
            // Only the first element is sent, quoted as a JSON string in the same way as the
            // inventory HTML.
            String args = gson.toJson(params.get(0), String.class);
            jsonParamMap.put("args", args);
            executeCommand(jsonParamMap, PRINT_FILES, true);
        }
    }

    protected class DownloadAttachmentsAction extends AbstractAction {

        protected DownloadAttachmentsAction() {
            super("downloadAttachments");
        }

        @Override
        public void actionPerform(Component component) {
            // Marks the run as a download, so the later inventory is rendered with the "download"
            // template.
            withoutPrinting = true;
            List<String> paramsList = prepareAttachmentsParams();
            if (!paramsList.isEmpty()) {
                fileInfoList.clear();
                createFileInfoList(rootFilesGroup.getFilesGroupList());
                paramsList.add(createInventory("download"));
                isInProgress = true;
                if (inventoryOutput.getValue())
                    isInProgressInventory = true;
                setButtonsEnabled(false);
                startDownload(paramsList);
            } else showNotification(getMessage("noSelectedItems"), Frame.NotificationType.HUMANIZED);
        }

        /**
         * Sends the first element, the file tree, with the DOWNLOAD_FILES command and starts the
         * timer.
         */
        protected void startDownload(List<String> params) {
            Map<String, String> jsonParamMap = createJsonParams();
            Gson gson = new Gson();
            String args = gson.toJson(params.get(0), String.class);
            jsonParamMap.put("args", args);
            executeCommand(jsonParamMap, DOWNLOAD_FILES, true);
        }
    }
}
