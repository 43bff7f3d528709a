/*
 * Shows a card's attachments as a version tree in one of two layouts: a plain table, or a preview
 * table beside an embedded previewer. It builds the add, version, edit, remove, copy, stamp and
 * signature actions around both tables. The host stores a fallback card datasource with setCardDs,
 * then calls init, which wires the attachment datasource, click actions, generated columns and the
 * shared refresh timer, and later postInit, which reads access data and process variables and
 * creates the actions. A cached list of the card's active online editing sessions feeds the row
 * styles, the status column, the permission checks and the edit buttons, and reloadAttachmentsInfo
 * reloads it together with the attachments. The online editing flows recheck the server before
 * they create, resume, join or complete a session, and completing turns each edited file into a
 * new version of its chain.
 */
package com.telsaria.thesis.web.ui.common.attachments;

import com.google.common.collect.Sets;
import com.telsaria.chile.core.model.Instance;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.Dialogs;
import com.telsaria.cuba.gui.Facets;
import com.telsaria.cuba.gui.Notifications;
import com.telsaria.cuba.gui.Screens;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.app.core.file.FileDownloadHelper;
import com.telsaria.cuba.gui.backgroundwork.BackgroundWorkWindow;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.ActionOwner;
import com.telsaria.cuba.gui.components.ActionsHolder;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.CssLayout;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Embedded;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LinkButton;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Timer;
import com.telsaria.cuba.gui.components.TreeTable;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.BaseAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.ItemTrackingAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.HierarchicalDatasourceImpl;
import com.telsaria.cuba.gui.export.ByteArrayDataProvider;
import com.telsaria.cuba.gui.export.ExportDataProvider;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.cuba.gui.export.ExportFormat;
import com.telsaria.cuba.gui.export.FileDataProvider;
import com.telsaria.cuba.gui.export.SimpleFileDataProvider;
import com.telsaria.cuba.gui.screen.FrameOwner;
import com.telsaria.cuba.gui.screen.OpenMode;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.gui.screen.StandardOutcome;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.app.UserSettingService;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebVBoxLayout;
import com.telsaria.cuba.web.gui.icons.IconResolver;
import com.telsaria.thesis.core.app.AssistantIntegrationService;
import com.telsaria.thesis.core.app.AttachmentService;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.thesis.core.app.ExternalDocEditingService;
import com.telsaria.thesis.core.app.FileService;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.app.MorphologyTools;
import com.telsaria.thesis.core.app.OnlyOfficeConstants;
import com.telsaria.thesis.core.app.PortalIntegrationService;
import com.telsaria.thesis.core.app.SignatureService;
import com.telsaria.thesis.core.app.UnsecuredDataService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.config.OnlyOfficeConfig;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.ExternalDocEditingConnection;
import com.telsaria.thesis.core.entity.ExternalDocEditingSession;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.SignatureEntity;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.Templatable;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.enums.EdeSessionType;
import com.telsaria.thesis.core.enums.MorphologyCase;
import com.telsaria.thesis.core.enums.PortalPublishState;
import com.telsaria.thesis.core.global.HasSignatures;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationService;
import com.telsaria.thesis.gui.components.EmbeddedPreviewer;
import com.telsaria.thesis.gui.components.ThesisLogoutButton;
import com.telsaria.thesis.gui.processaction.DefaultCardAccessData;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManager;
import com.telsaria.thesis.shared.workflow.permission.DefaultCardAccessManager;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.actions.ThesisRemoveAttachmentAction;
import com.telsaria.thesis.web.app.OnlyOfficeIntegrationTools;
import com.telsaria.thesis.web.app.common.TimerBackgroundTask;
import com.telsaria.thesis.web.app.comparison.TezisComparisonWebIntegration;
import com.telsaria.thesis.web.app.mainwindow.ThesisAppMainWindow;
import com.telsaria.thesis.web.app.recognition.RecognitionWebIntegration;
import com.telsaria.thesis.web.gui.components.ThesisWebSplitPanel;
import com.telsaria.thesis.web.ui.common.ede.ExternalDocEditingEditor;
import com.telsaria.thesis.web.ui.common.ede.onlyoffice.config.OnlyOfficeConfiguration;
import com.telsaria.thesis.web.ui.tools.AttachmentActionsTools;
import com.telsaria.thesis.web.ui.tools.AttachmentDownloadTools;
import com.telsaria.thesis.web.ui.tools.AttachmentTypeTools;
import com.telsaria.thesis.web.ui.tools.CardAttachmentTools;
import com.telsaria.thesis.web.ui.tools.FileDownloadTools;
import com.telsaria.thesis.web.ui.tools.RecognizedFileColumnTools;
import com.telsaria.thesis.web.ui.tools.ScanningActionsTools;
import com.telsaria.thesis.web.voice.VoiceCompanion;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.global.AssignmentInfo;
import com.telsaria.workflow.gui.app.base.CardAttachmentsFrame;
import com.telsaria.workflow.gui.app.base.TransitionForm;
import com.telsaria.workflow.gui.app.base.attachments.NewVersionAction;
import com.telsaria.workflow.gui.app.tools.AttachmentActionTools;
import com.vaadin.server.ThemeResource;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * postInit must run after init, because it reads attachmentsTable, attachmentsDs and cardDs, which
 * are all settled during init. Most behaviour is split into protected hooks and factory methods so
 * subclasses can change a single step without rewriting the flow.
 */
public class ThesisCardAttachmentsFrame extends CardAttachmentsFrame {
    /**
     * Appended to the frame id to form the user setting key, for example
     * "<frameId>.attachmentMode". The stored value is "true" for preview mode and "false" for the
     * plain table.
     */
    protected static final String SETTING_MODE_NAME = "attachmentMode";
    /**
     * Serves both as the generated column id and as the message key for that column's header.
     */
    protected static final String portalPublishStateColumnId = "portalPublishState";

    // Main attachments
    protected static final String THESIS_MAIN_ATTACHMENT_ICON_STYLE = "thesis-main-attachment-icon";
    /**
     * Shown in the main column for an attachment whose main flag is set; MAIN_ATTACHMENT_ICON is
     * used for every other row. Both paths are resolved through IconResolver each time a cell is
     * built.
     */
    protected static final String MAIN_ATTACHMENT_ICON_SELECTED = "icons/thesis-main-attachment-selected.png";
    protected static final String MAIN_ATTACHMENT_ICON = "icons/thesis-main-attachment.png";
    /**
     * Added to the icon button only when the column is editable, so only clickable icons carry
     * this style.
     */
    protected static final String THESIS_MAIN_ATTACHMENT_ICON_ENABLED_STYLE = "thesis-main-attachment-icon-enabled";

    // External doc editing
    protected static final int ONLINE_EDITING_DISCONNECT_TIMER_DEFAULT_DELAY = 2000; //ms
    /**
     * Returned by getOnlineEditingDisconnectTaskTimeout and passed to the background task as its
     * timeout in seconds; subclasses may override that getter instead of this constant.
     */
    protected static final long ONLINE_EDITING_DISCONNECT_TASK_DEFAULT_TIMEOUT_SECONDS = 900L; //15 min
    /**
     * Polling budget for the disconnect timer. With the default 2000 ms delay, ten attempts cover
     * about twenty seconds before the task is cancelled.
     */
    protected static final int ONLINE_EDITING_DISCONNECT_TIMER_DEFAULT_MAX_ATTEMPS_COUNT = 10;

    /**
     * Looked up by id "split" in init. The mode switch hides it in preview mode and shows it in
     * plain mode, checking for null first, because the layout may not contain it.
     */
    protected ThesisWebSplitPanel resolutionSplit;

    /**
     * Current view mode. loadModeSettings loads it from user settings, validAndPaintMode applies
     * it once, and switchMode flips it.
     */
    protected boolean isPreview = false;
    /**
     * Cleared when the frame sits inside a transition form. validAndPaintMode and
     * displayAttachment then never apply preview mode or show the previewer.
     */
    protected boolean showModeAllow = true;

    /**
     * Day, month and four-digit year pattern for the file creation date in the previewer's info
     * line.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * When set, it is removed from the main window's logout listeners as the frame closes, through
     * the listener from addCloseListener.
     */
    protected ThesisLogoutButton.BeforeLogoutUiListener uiListener;
    /**
     * Filled lazily by getAppWindow from the application instance and reused after that.
     */
    protected ThesisAppMainWindow appWindow;

    @Inject
    protected RecognizedFileColumnTools recognizedFileColumnTools;
    @Inject
    protected AttachmentActionTools attachmentActionTools;
    @Inject
    protected RecognitionWebIntegration recognitionWebIntegration;
    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected WfService wfService;
    @Inject
    protected UnsecuredDataService unsecuredDataService;
    /**
     * Bound to the remove action in initRemoveAttachmentAction. Its caption is cleared after
     * binding.
     */
    @Inject
    protected Button removeAttach;
    /**
     * Bound to the edit action in initEditAttachmentAction, with its caption cleared the same way.
     */
    @Inject
    protected Button editAttach;
    @Inject
    protected SignatureService signatureService;
    /**
     * Shown in preview mode and hidden in plain mode by setupToPreview and setupToSimpleMode.
     */
    @Inject
    protected ThesisWebSplitPanel previewSplit;
    @Inject
    protected LinkButton viewModeButton;
    /**
     * Displays the selected attachment and the file info line built by setAttachmentDescription.
     * It is hidden whenever the preview table has no selection.
     */
    @Inject
    protected EmbeddedPreviewer previewer;
    /**
     * Removed from the attachments table's button panel during init.
     */
    @Inject
    protected Button pasteAttach;
    /**
     * Used by the refresh timer listener to find the current or substituted user before asking
     * whether the card changed.
     */
    @Inject
    protected UserSessionSource sessionSource;
    @Inject
    protected DataService dataService;
    @Inject
    protected FileStorageService fileStorageService;
    @Inject
    protected FileService fileService;
    @Inject
    protected UserSettingService userSettingService;
    /**
     * Table shown instead of attachmentsTable in preview mode. Mode switches copy the selection
     * between the two tables, and it gets the same click action, style provider and main column.
     */
    @Inject
    protected Table previewAttachmentsTable;
    /**
     * Holds whichever table is active. The mode switch removes one table from it, then adds and
     * expands the other.
     */
    @Inject
    protected WebVBoxLayout attachmentViewerBox;
    /**
     * Wired by AttachmentDownloadTools in init, before super.init runs.
     */
    @Inject
    protected Button multiDownload;
    /**
     * Bound to the stamp action by initStampAttachmentButton. Only initActionAccess enables it,
     * for a single selected attachment that the access manager allows.
     */
    @Inject
    protected Button stampAttachment;
    /**
     * Popup of create and version actions. removeAttachmentActions empties it each time
     * initActions runs, so its content always reflects the last rebuild.
     */
    @Named("createAttachBtn")
    protected PopupButton createPopup;
    /**
     * Gets its action and becomes visible only when signatures are used for the card; otherwise it
     * is removed from the button panel.
     */
    @Named("checkAttachSignatures")
    protected Button checkAttachSignaturesBtn;
    /**
     * Bound and made visible only when the legal document integration is licensed and the service
     * allows an archive for this card.
     */
    @Named("legalDocDocumentZip")
    protected Button legalDocDocumentZip;
    /**
     * Bound to CompleteExternalDocEditingAction. Its visibility is set through UI permissions in
     * initExternalDocEditingButtons, not through setVisible.
     */
    @Named("completeEdeSession")
    protected Button completeEdeSessionBtn;
    /**
     * At most one of this popup and the plain editAttachFile button is visible at a time;
     * initExternalDocEditingButtons decides which.
     */
    @Named("editAttachFilePopup")
    protected PopupButton editAttachFilePopup;
    @Named("editAttachFile")
    protected Button editAttachFile;
    @Inject
    protected PortalIntegrationService portalIntegrationService;
    @Inject
    protected AttachmentActionsTools attachmentActionsTools;
    @Inject
    protected LicensingService licensingService;
    @Inject
    protected ScanningActionsTools scanningActionsTools;
    @Inject
    protected AttachmentDownloadTools attachmentDownloadTools;
    @Inject
    protected ComponentsFactory componentsFactory;
    /**
     * Creates the disconnect polling timer the first time a completion needs it.
     */
    @Inject
    private Facets facets;
    @Inject
    protected TezisComparisonWebIntegration tezisComparisonWebIntegration;
    @Inject
    protected MorphologyTools morphologyTools;
    @Inject
    protected AssistantIntegrationService assistantIntegrationService;
    @Inject
    protected CardService cardService;
    @Inject
    protected AttachmentTypeTools attachmentTypeTools;
    @Inject
    protected LegalDocIntegrationService legalDocIntegrationService;
    /**
     * Opens the external editor screen and the dialog that sets the main flag on new versions.
     */
    @Inject
    private Screens screens;
    @Inject
    protected ExternalDocEditingService externalDocEditingService;
    @Inject
    protected MetadataTools metadataTools;
    @Inject
    protected Dialogs dialogs;
    @Inject
    private Notifications notifications;
    @Inject
    protected AttachmentService attachmentService;
    @Inject
    protected CardAttachmentTools cardAttachmentTools;
    @Inject
    protected OnlyOfficeConfig onlyOfficeConfig;
    @Inject
    protected ThesisConfig thesisConfig;

    @Inject
    protected OnlyOfficeIntegrationTools onlyOfficeIntegrationTools;

    // Disconnect all participants support
    protected Timer onlineEditingDisconnectTimer;
    /**
     * Progress task of the current disconnect run, replaced on every run. The timer declared above
     * it is created lazily and reused between runs.
     */
    protected TimerBackgroundTask onlineEditingDisconnectTask;
    /**
     * Ticks left in the current run. It is reset to the maximum before each run and decremented at
     * the start of every tick.
     */
    protected int onlineEditingDisconnectTimerAttempsCount;

    /**
     * Online editing options stay hidden until the host turns this on through
     * setOnlineEditingControlsVisible.
     */
    protected boolean isOnlineEditingControlsVisible = false;

    /**
     * The "ITEM" parameter passed to init. While it is null, getItem returns null and both edit
     * buttons stay hidden.
     */
    protected Entity cardItem;

    //region DATASOURCES
    protected HierarchicalDatasourceImpl<ThesisCardAttachment, UUID> attachmentsDs;

    /**
     * Exposes the datasource that init looks up as "attachmentsDs". Several methods also cast it
     * to ThesisAttachmentsDataSource or rely on its parent and child structure.
     */
    public CollectionDatasource getAttachmentsDs() {
        return attachmentsDs;
    }
    //endregion

    protected java.util.Map<UUID, PopupButton> components = new HashMap<>();

    /**
     * True unless the attachments tab is selected; the shared refresh timer does nothing while it
     * is true.
     */
    private boolean disableTimer = true;
    /**
     * Guards initAttachmentsSignatures, so its columns, button and actions are added at most once
     * per frame.
     */
    private boolean attachmentSignaturesInitialized = false;
    /**
     * Gates both the reload when the attachments tab is opened and the refresh on each timer tick.
     */
    private boolean attachmentsAutoRefreshEnabled = true;
    /**
     * Set once the stored mode has been applied; saveModeSetting writes nothing before that.
     */
    protected boolean modeInitialized = false;

    /**
     * Attachments from the first successful load. initActionAccess runs its permission checks only
     * on members of this list.
     */
    protected List<CardAttachment> loadedAttachments;
    protected boolean attachmentsLoaded = false;

    /**
     * Read-only switch, set through setEditable. The edit, remove and new version actions combine
     * it with their own enabled state.
     */
    protected boolean editable = true;

    /**
     * Must be set through setSignaturesEnabled before initAttachmentsSignatures runs, because that
     * method takes effect only once.
     */
    protected boolean isSignaturesEnabled = true;
    /**
     * Set when the main column is generated; isNewVersionMainAttachmentDialogEnabled requires it.
     */
    protected boolean mainColumnAvailable = false;

    /**
     * Read from the context parameters in postInit. The main column, comparison and sign column
     * checks treat null as the feature being off.
     */
    protected DefaultCardAccessData accessData;

    /**
     * Process state that initProcInfo resets and fills: whether the card itself or its package
     * document runs a process, that process's code and variables, and the online editing settings
     * those variables carry.
     */
    protected boolean isCardProcActive = false;
    protected boolean isCardPackageDocProcActive = false;
    protected String cardActiveProcCode = null;
    protected String cardPackageDocActiveProcCode = null;
    protected Map<String, Object> processVariables = null;
    protected boolean onlineEditingEnabledByProc = false;
    protected Set<EdeSessionType> onlineEditingAvailableEdeSessionTypesByProc = new HashSet<>();
    protected Set<String> initiatorAuthoritiesRolesByProc = new HashSet<>();

    /**
     * The caption and the two separators are created in createEditAttachPopupContent and shown or
     * hidden by the popup visibility listener.
     */
    protected Label editAttachFilePopupEdeCaption;
    protected CssLayout editAttachFilePopupEdeSep;
    protected CssLayout editAttachFilePopupMSOfficeSep;

    /**
     * Active sessions for the card. The list is null until the first load in postInit and is
     * replaced, not updated, on every reload.
     */
    protected List<ExternalDocEditingSession> externalDocEditingSessions;
    /**
     * Fallback card datasource stored by setCardDs; init uses it only when the parent leaves
     * cardDs null.
     */
    private Datasource<Card> defaultCardDs;

    @Override
    public void init(Map<String, Object> params) {
        // A missing "ITEM" entry leaves cardItem null, which hides the edit buttons and makes
        // getItem return null.
        cardItem = (Entity) params.get("ITEM");

        // Looked up before super.init because initMultiDownload, a few steps below, already needs
        // the table.
        attachmentsTable = (Table) getComponent("attachmentsTable");
        resolutionSplit = (ThesisWebSplitPanel) getComponent("split");
        viewModeButton.setVisible(true);

        initVoiceControl();

        initMultiDownload();
        // Runs before super.init, which receives the same params map.
        attachmentTypeTools.addExcludedAttachmentTypes(params);
        super.init(params);
        // The card datasource from the parent class may be null here. The one passed to setCardDs
        // is used then, so setCardDs must be called before init.
        if (cardDs == null) {
            cardDs = defaultCardDs;
        }

        initPasteAttachButton();
        // getNN fails at once when the layout defines no such datasource, instead of failing later
        // on first use.
        attachmentsDs = (HierarchicalDatasourceImpl) getDsContext().getNN("attachmentsDs");
        attachmentsDs.addItemChangeListener(e -> {
            if (e.getItem() != null) {
                initActionAccess();
                // The preview reloads only when the selected item really changes, not on repeated
                // events for the same item.
                if (!e.getItem().equals(e.getPrevItem())) {
                    // item was changed
                    displayAttachment((Attachment) e.getItem());
                }
            } else if (e.getItem() == null) {
                // With no current item, the previewer stays visible only while the preview table
                // still has a selection.
                previewer.setVisible(previewAttachmentsTable.getSelected().size() > 0);
                setAttachmentDescription(null);
            }
            // Runs on every item change, including a cleared selection, so the edit buttons always
            // match the table's current selection.
            initExternalDocEditingButtons(attachmentsTable.getSelected());
        });

        initGeneratedColumns();

        // The row click opens the file and is not listed as a table action.
        attachmentsTable.setItemClickAction(getTableClickAction("itemClickAction"));
        attachmentsTable.removeAction(attachmentsTable.getAction("itemClickAction"));

        previewAttachmentsTable.setItemClickAction(getTableClickAction("itemClickAction"));
        previewAttachmentsTable.removeAction(previewAttachmentsTable.getAction("itemClickAction"));

        // Registered before the refresh below, so the first load fills loadedAttachments.
        initAttachmentDsListener();

        // An empty card datasource is not refreshed; the state listener above then sees no load.
        if (cardDs.getItem() != null) {
            attachmentsDs.refresh();
        }

        addFromPortalCheckBoxIfNeeded();
        // Registers the tab listener and the shared timer listener. The layout must contain a tab
        // sheet with id "tabsheet".
        initTimer();
        // Only loads the stored mode here; validAndPaintMode applies it later.
        visibleViewModeButton();
        addCloseListener();
        fastUploadButton.setId("fastUploadButton");
    }

    public boolean isOnlineEditingControlsVisible() {
        return isOnlineEditingControlsVisible;
    }

    /**
     * Called by the host. The buttons are recomputed only when something is selected, and nothing
     * happens before init has set the table.
     */
    public void setOnlineEditingControlsVisible(boolean onlineEditingControlsVisible) {
        isOnlineEditingControlsVisible = onlineEditingControlsVisible;
        if (attachmentsTable != null) {
            Set<ThesisCardAttachment> attachments = attachmentsTable.getSelected();
            if (attachments.size() != 0) {
                initExternalDocEditingButtons(attachments);
            }
        }
    }

    /**
     * The mode button's caption alternates between the two captions, so both are registered as
     * spoken commands. The standard voice commands are turned off for this button.
     */
    protected void initVoiceControl() {
        VoiceCompanion voiceCompanion = VoiceCompanionsRepository.voiceCompanion(viewModeButton);
        voiceCompanion.setStandardCommandsEnabled(false);
        voiceCompanion.setComponentCommand(getMessage("generalviewCaption"));
        voiceCompanion.setComponentCommand(getMessage("previewCaption"));
    }

    /**
     * In a transition form the mode button is hidden and the stored mode is never loaded, so
     * isPreview stays false there.
     */
    protected void visibleViewModeButton() {
        Window mainWindow = ComponentsHelper.getWindow(this);

        // The mode switch is hidden in transition forms; elsewhere the saved mode is loaded.
        if (mainWindow != null && mainWindow.getFrameOwner() instanceof TransitionForm) {
            disableChangeViewMode();
        } else {
            loadModeSettings();
        }
        addCloseListener();
    }


    /**
     * Only stores the datasource; init decides whether to use it.
     */
    public void setCardDs(Datasource<Card> datasource) {
        defaultCardDs = datasource;
    }

    protected void initMultiDownload() {
        attachmentDownloadTools.initMultiDownload(multiDownload, attachmentsTable);
    }

    /**
     * Besides hiding the button, clearing showModeAllow stops validAndPaintMode from applying any
     * mode and keeps the previewer hidden in displayAttachment.
     */
    protected void disableChangeViewMode() {
        viewModeButton.setVisible(false);
        showModeAllow = false;
    }

    /**
     * Works on the underlying Vaadin table, keyed by the "main" property path. The old generator
     * is removed first, so calling this again replaces the column's generator.
     */
    protected void initMainAttachmentColumn(Table table, boolean editable) {
        com.vaadin.v7.ui.Table vTable = WebComponentsHelper.unwrap(table);
        MetaPropertyPath mainColumn = attachmentsDs.getMetaClass().getPropertyPath("main");
        vTable.removeGeneratedColumn(mainColumn);
        vTable.addGeneratedColumn(mainColumn, getMainAttachmentColumnGenerator(table, editable));
    }

    /**
     * Factory hook, so subclasses can supply their own generator for the main column.
     */
    protected MainAttachmentColumnGenerator getMainAttachmentColumnGenerator(Table table, boolean editable) {
        return new MainAttachmentColumnGenerator(table, editable);
    }

    /**
     * Checks for editing sessions on the main or last version before toggling. Commits only saved
     * cards; a new card keeps the change in the datasource until it is saved. The parent's
     * expanded state is read before the update and restored after it, because updating the item
     * changes the tree.
     */
    protected void setAttachmentMain(ThesisCardAttachment attachment, Table table) {
        // mainOrLastVersion is true because the main flag concerns the whole version chain, not
        // just the clicked row.
        if (!validateAttachmentEdeSessionNotExists(attachment, true, true)) {
            return;
        }

        ThesisAttachmentsDataSource tAttachmentsDs = (ThesisAttachmentsDataSource) attachmentsDs;
        TreeTable tAttachmentsTable = (TreeTable) table;
        // Remembers whether the version group was expanded; updateItem below redraws the row.
        boolean parentWasExpanded = tAttachmentsTable.isExpanded(tAttachmentsDs.getParentAttachmentId(attachment));
        // Passes the negated current flag, so clicking an attachment that is already main unmarks
        // it.
        tAttachmentsDs.setMainAttachment(attachment.getId(), !attachment.getMain());
        if (!PersistenceHelper.isNew(cardDs.getItem())) {
            attachmentsDs.commit();
        }
        // updateItem makes the table redraw the row with the new flag, which a new card needs
        // because nothing is committed.
        attachmentsDs.updateItem(attachmentsDs.getItemNN(attachment.getId()));
        UUID parentId = tAttachmentsDs.getParentAttachmentId(attachment);
        if (parentWasExpanded) {
            tAttachmentsTable.expand(parentId);
        } else {
            tAttachmentsTable.collapse(parentId);
        }
    }

    /**
     * Flips the sign flag under the same rule as the main flag: a saved card is committed at once,
     * a new card keeps the change only in the datasource.
     */
    protected void setAttachmentSign(ThesisCardAttachment attachment) {
        attachment.setSign(!attachment.getSign());
        if (!PersistenceHelper.isNew(cardDs.getItem())) {
            attachmentsDs.commit();
        }
        attachmentsDs.updateItem(attachmentsDs.getItemNN(attachment.getId()));
    }

    /**
     * Gives both tables the same row styles.
     */
    protected void initAttachmentsTableStyleProvider() {
        setAttachmentTableStyleProvider(attachmentsTable);
        setAttachmentTableStyleProvider(previewAttachmentsTable);
    }

    protected void setAttachmentTableStyleProvider(Table<? extends ThesisCardAttachment> table) {
        // Returns null for every cell, so only whole rows get a style.
        table.setStyleProvider((entity, property) -> {
            ThesisCardAttachment cardAttachment = (ThesisCardAttachment) entity;
            if (property != null) {
                return null;
            }
            if (cardAttachment.getMain()) {
                return "thesis-attach-main";
            }
            // Rows that are not main are styled as older versions when their parent has a higher
            // version number. Root rows with no parent get no style.
            UUID parentId = attachmentsDs.getParent(cardAttachment.getId());
            if (parentId == null) {
                return null;
            }
            // Example: a row at version 2 under a parent at version 3 gets
            // "thesis-attach-version"; a row at version 3 under that parent gets no style.
            return attachmentsDs.getItemNN(parentId).getVersionNum() >
                    cardAttachment.getVersionNum() ? "thesis-attach-version" : null;
        });

        // A second provider, added after setStyleProvider, marks rows that have an active session
        // in the cached list.
        table.addStyleProvider((entity, property) -> {
            ThesisCardAttachment cardAttachment = (ThesisCardAttachment) entity;
            if (property != null) {
                return null;
            }

            List<ExternalDocEditingSession> sessions = getExternalDocEditingSessions(cardAttachment);
            if (CollectionUtils.isNotEmpty(sessions)) {
                return "thesis-attach-ext-doc-editing";
            }

            return null;
        });
    }

    /**
     * The order matters: process info is needed by the online editing checks, and sessions are
     * loaded before the edit actions are built so that their first visibility check sees them.
     */
    public void postInit() {
        // May be null. The main column, comparison action and sign column then count as disabled.
        accessData = (DefaultCardAccessData) getContext().getParamValue("accessData");
        initProcInfo();
        initActionsAndSignatures();
        initMainAttachmentColumn();
        initComparisonAction();
        initStampAttachmentButton();
        initLegalDocCreateDocumentZipAction();

        loadExternalDocEditingSessions();
        initExternalDocEditingActions();
    }

    protected void initProcInfo() {
        // Resetting first lets a repeated call start from a clean state, for example after the
        // card starts or finishes a process.
        isCardProcActive = false;
        isCardPackageDocProcActive = false;
        cardActiveProcCode = null;
        cardPackageDocActiveProcCode = null;
        processVariables = null;
        onlineEditingEnabledByProc = false;
        onlineEditingAvailableEdeSessionTypesByProc.clear();
        initiatorAuthoritiesRolesByProc.clear();

        // Also null when init received no "ITEM", which leaves every process flag false.
        Card card = getItem();
        if (card == null) {
            return;
        }

        // The card's own running process takes priority. The package document's process is
        // consulted only when the card has none.
        if (card.getJbpmProcessId() != null) {
            isCardProcActive = true;
            // Assumes the process reference is set whenever the card has a process id.
            cardActiveProcCode = card.getProc().getCode();
        } else if (card instanceof Doc) {
            Doc doc = (Doc) card;
            if (doc.getPackageDoc() != null) {
                PackageDoc packageDoc;
                // Reuses the loaded package document when its process id and process code are
                // already in the view. Otherwise it reloads it with a view that includes them.
                if (TsPersistenceHelper.isPropertiesAccessible(doc.getPackageDoc(), "jbpmProcessId", "proc")
                        && (doc.getPackageDoc().getProc() == null ||
                        TsPersistenceHelper.isPropertyAccessible(doc.getPackageDoc().getProc(),"code"))) {
                    packageDoc = doc.getPackageDoc();
                } else {
                    packageDoc = (PackageDoc) dataService.load(new LoadContext(PackageDoc.class)
                            .setId(doc.getPackageDoc().getId())
                            .setView("with-proc-code-info"));
                }

                String packageDocJbpmProcessId = packageDoc.getJbpmProcessId();
                if (packageDocJbpmProcessId != null) {
                    isCardPackageDocProcActive = true;
                    cardPackageDocActiveProcCode = packageDoc.getProc().getCode();
                }
            }
        }

        if (isCardProcActive || isCardPackageDocProcActive) {
            // Variables come from the card that actually runs the process. Example: a document
            // without its own process inside a running package reads the package document's
            // variables.
            Card crd = card;
            if (isCardPackageDocProcActive) {
                crd = ((Doc) card).getPackageDoc();
            }

            processVariables = wfService.getProcessVariables(crd);
            // Only the exact value Boolean.TRUE enables online editing; a missing or null variable
            // counts as disabled. The type and role sets are read only in that case and are
            // expected to be present.
            onlineEditingEnabledByProc = Boolean.TRUE.equals(processVariables.get("onlineEditing_enabled"));

            if (onlineEditingEnabledByProc) {
                onlineEditingAvailableEdeSessionTypesByProc.addAll((Set) processVariables.get("onlineEditing_availableEdeSessionTypes"));
                initiatorAuthoritiesRolesByProc.addAll((Set) processVariables.get("onlineEditing_initiatorAuthoritiesRoles"));
            }
        }
    }

    protected void loadExternalDocEditingSessions() {
        // The session list is a cached copy. It must be reloaded after anything starts or ends a
        // session, which is why it is paired with the attachment refresh.
        externalDocEditingSessions = externalDocEditingService.getActiveSessions(cardDs.getItem(), "full-info");
        if (attachmentsTable != null) {
            Set<ThesisCardAttachment> attachments = attachmentsTable.getSelected();
            if (attachments.size() != 0) {
                initExternalDocEditingButtons(attachments);
            }
            // Repaints so the style providers and the status column read the new list.
            attachmentsTable.repaint();
        }
    }

    /**
     * Returns true (no blocking session) for a card not yet saved, because it cannot have sessions
     * on the server. When a session exists it warns the user and, if asked, reloads the session
     * and attachment info so the table shows the session.
     */
    protected boolean validateAttachmentEdeSessionNotExists(ThesisCardAttachment attachment, boolean mainOrLastVersion, boolean withReloadInfo) {
        if (PersistenceHelper.isNew(cardDs.getItem())) {
            return true;
        }

        boolean isSessionExists;
        if (mainOrLastVersion) {
            // Asks the server about the chain's last or main version. Used before changing the
            // main flag or adding a version, since both touch that version.
            isSessionExists = externalDocEditingService.isActiveSessionExistsForMainOrLastVersion(attachment);
        } else {
            // Asks the server only about this attachment. Used before edit and remove.
            isSessionExists = externalDocEditingService.isActiveSessionExists(attachment);
        }
        if (isSessionExists) {
            notifications.create(Notifications.NotificationType.HUMANIZED)
                    .withCaption(getMessage("attachmentActiveOnlineEditingSessionExistsWarning"))
                    .show();
            if (withReloadInfo) {
                reloadAttachmentsInfo();
            }
            return false;
        }
        return true;
    }

    /**
     * Stops at the first attachment with an active session. The warning and reload therefore
     * happen at most once, and an empty collection passes.
     */
    protected boolean validateAttachmentEdeSessionNotExists(Collection<ThesisCardAttachment> attachments, boolean mainOrLastVersion, boolean withReloadInfo) {
        for (ThesisCardAttachment cardAttachment : attachments) {
            if (!validateAttachmentEdeSessionNotExists(cardAttachment, mainOrLastVersion, withReloadInfo)) {
                return false;
            }
        }
        return true;
    }

    protected void initActionsAndSignatures() {
        Map<String, Object> params = getContext().getParams();
        // A card datasource that is already valid gets actions and signatures at once; otherwise
        // both are set up from listeners.
        if (cardDs.getState() == Datasource.State.VALID) {
            initActions(params);
            initAttachmentsSignatures(cardDs.getItem());
        } else {
            // Signatures are set up on the first item change only, because
            // initAttachmentsSignatures runs once.
            cardDs.addItemChangeListener(e -> initAttachmentsSignatures(e.getItem()));
            // initActions runs on every switch to VALID, which is why removeAttachmentActions
            // clears the earlier actions first.
            cardDs.addStateChangeListener(e -> {
                if (e.getState() == Datasource.State.VALID) {
                    initActions(params);
                }
            });
        }
    }

    protected void initComparisonAction() {
        // With null access data, or comparison off, no comparison action is added to the table.
        if (accessData != null && accessData.isComparisonEnable()) {
            tezisComparisonWebIntegration.addComparisonAction(attachmentsTable);
        }
    }

    protected void initMainAttachmentColumn() {
        if (accessData != null && accessData.isAttachmentMainColumnEnabled()) {
            // This flag only controls whether the icons can be clicked; the column itself appears
            // whenever the access data enables it.
            boolean editable = accessData.isUserCanSelectMainAttachments();
            mainColumnAvailable = true;
            initMainAttachmentColumn(attachmentsTable, editable);
            initMainAttachmentColumn(previewAttachmentsTable, editable);
        } else {
            removeMainColumn();
        }
    }

    /**
     * Public so the host can drop the main column from both tables.
     */
    public void removeMainColumn() {
        removeColumn(attachmentsTable, "main");
        removeColumn(previewAttachmentsTable, "main");
    }

    protected void removeColumn(Table table, String columnId) {
        // A null table or a missing column is ignored, so this can run on tables that never had
        // the column.
        if (table == null) {
            return;
        }
        Table.Column columnToRemove = table.getColumn(columnId);
        if (columnToRemove != null) {
            table.removeColumn(columnToRemove);
        }
    }

    protected void initPasteAttachButton() {
        // Removes the paste button from the panel rather than hiding it.
        attachmentsTable.getButtonsPanel().remove(pasteAttach);
    }

    /**
     * Each flag starts permissive and is switched off by any selected attachment that fails a
     * check. Attachments added since the first load (not in loadedAttachments) are skipped by the
     * permission checks.
     */
    protected void initActionAccess() {
        // Runs on every item change and reads the whole table selection, not only the event's
        // item.
        Set<ThesisCardAttachment> selected = attachmentsTable.getSelected();
        DefaultCardAccessManager accessManager = accessData.getAccessManager();

        boolean isRemoveAttachmentEnabled = true;
        // Adding a version and editing need exactly one selected attachment and an editable frame.
        // Removing has no such limit.
        boolean isAddVersionEnabled = editable && selected.size() == 1;
        boolean isEditAttachmentEnabled = editable && selected.size() == 1;
        // Example: with two attachments selected this is false at once; with one, it starts from
        // the access manager's answer for that attachment.
        boolean isStampEnabled = (selected.size() == 1 && ((CardAccessManager) accessManager).isStampAttachmentEnabled((CardAttachment) selected.iterator().next()));

        for (ThesisCardAttachment attachment : selected) {
            if (!loadedAttachments.contains(attachment)) {
                continue;
            }

            if (!((CardAccessManager) accessManager).isRemoveAttachmentEnabled(attachment)) {
                isRemoveAttachmentEnabled = false;
            }
            if (!((CardAccessManager) accessManager).isAttachmentEditable(attachment)) {
                isEditAttachmentEnabled = false;
            }
            // Adding a version is checked against version 1 of the chain, which
            // getFirstVersionAttachment finds.
            if (!((CardAccessManager) accessManager).isAddNewAttachmentVersionEnabled(getFirstVersionAttachment(attachment))) {
                isAddVersionEnabled = false;
            }

            // An active online-editing session on the attachment blocks remove, edit and
            // add-version together.
            if (isRemoveAttachmentEnabled || isEditAttachmentEnabled || isAddVersionEnabled) {
                List<ExternalDocEditingSession> attachmentsSessions = getExternalDocEditingSessions(attachment);
                if (CollectionUtils.isNotEmpty(attachmentsSessions)) {
                    isRemoveAttachmentEnabled = false;
                    isEditAttachmentEnabled = false;
                    isAddVersionEnabled = false;
                }

                // A new version attaches to the last or main version, so a session on that version
                // also blocks adding one, even when another version is selected.
                if (isAddVersionEnabled) {
                    CardAttachment lastOrMainVersion = cardAttachmentTools.getLastOrMainVersion(attachmentsDs.getItems(), attachment);
                    if (!attachment.equals(lastOrMainVersion)) {
                        attachmentsSessions = getExternalDocEditingSessions((ThesisCardAttachment) lastOrMainVersion);
                        if (CollectionUtils.isNotEmpty(attachmentsSessions)) {
                            isAddVersionEnabled = false;
                        }
                    }
                }
            }

            // Once stamping is false it stays off, and the access manager is not asked again for
            // the remaining attachments.
            if (isStampEnabled) {
                isStampEnabled = ((CardAccessManager) accessManager).isStampAttachmentEnabled(attachment);
            }
        }

        // These ids match actions built in initActions and elsewhere;
        // setAttachmentTableActionEditable ignores any that are absent.
        setAttachmentTableActionEditable("edit", isEditAttachmentEnabled);
        setAttachmentTableActionEditable("remove", isRemoveAttachmentEnabled);
        setAttachmentTableActionEditable("actions.newVersion", isAddVersionEnabled);
        setAttachmentTableActionEditable("actions.versionFromScanner", isAddVersionEnabled);
        setAttachmentTableActionEditable("actions.versionBuffer", isAddVersionEnabled);
        setAttachmentTableActionEditable("versionSubCardAttachs", isAddVersionEnabled);

        setAttachmentTableActionEditable("stampAttachment", isStampEnabled);
        stampAttachment.setEnabled(isStampEnabled);
    }

    /**
     * Finds version 1 of the chain, because adding a version is checked against the first version.
     * A root attachment is its own parent here; if no child has version 1, the attachment itself
     * is returned.
     */
    protected ThesisCardAttachment getFirstVersionAttachment(ThesisCardAttachment attachment) {
        // Example: a chain whose root is version 3 with children at versions 1 and 2. Selecting
        // version 2 finds the root as its parent, scans the root's children and returns version 1.
        if (attachment.getVersionNum() == 1) {
            return attachment;
        }

        ThesisCardAttachment firstVersionAttachment = attachment;
        UUID parentAttachmentId = attachmentsDs.getParent(attachment.getId());
        ThesisCardAttachment parentAttachment = parentAttachmentId != null ?
                attachmentsDs.getItem(parentAttachmentId) :
                attachment;

        if (parentAttachment != null) {
            Collection<UUID> childAttachmentIds = attachmentsDs.getChildren(parentAttachment.getId());
            for (UUID childAttachmentId : childAttachmentIds) {
                ThesisCardAttachment childAttachment = attachmentsDs.getItem(childAttachmentId);
                if (childAttachment != null && childAttachment.getVersionNum() == 1) {
                    firstVersionAttachment = childAttachment;
                }
            }
        }

        return firstVersionAttachment;
    }

    protected void initGeneratedColumns() {
        addFileNameGeneratedColumn(attachmentsTable);
        recognizedFileColumnTools.initGeneratedColumnRecognizedFileDescriptor(attachmentsTable);

        // The status column exists only while the online editor integration is switched on in its
        // configuration; otherwise any generated column with that id is removed.
        if (onlyOfficeConfig.getIntegrationEnable()) {
            createOnlineEditingStatusColumn(attachmentsTable);
        } else {
            removeOnlineEditingStatusColumn(attachmentsTable);
        }
    }

    protected void setAttachmentTableActionEditable(String actionName, boolean editable) {
        // Missing actions are ignored, for example "stampAttachment", which is added only for
        // non-template documents outside transition forms.
        Action action = attachmentsTable.getAction(actionName);
        if (action != null) {
            action.setEnabled(editable);
        }
    }

    /**
     * Snapshots the items only on the first VALID state. Later refreshes do not update
     * loadedAttachments, so items added afterwards stay outside the permission checks.
     */
    protected void initAttachmentDsListener() {
        attachmentsDs.addStateChangeListener(e -> {
            // attachmentsLoaded stops later refreshes from replacing the snapshot.
            if (Datasource.State.VALID.equals(e.getState()) && !attachmentsLoaded) {
                loadedAttachments = new ArrayList<>(attachmentsDs.size());
                for (Object id : attachmentsDs.getItemIds()) {
                    loadedAttachments.add(attachmentsDs.getItem((UUID) id));
                }
                attachmentsLoaded = true;
            }
        });
    }

    private void addFromPortalCheckBoxIfNeeded() {
        SimpleDoc doc = null;
        if (cardDs.getItem() instanceof SimpleDoc) {
            doc = (SimpleDoc) cardItem;
        }

        // The portal column is shown only for non-template documents with the integration on, when
        // the document already has a publish state or its kind allows publishing.
        if (null != doc && !BooleanUtils.isTrue(doc.getTemplate()) && portalIntegrationService.getIntegrationEnabled()) {
            if (null != doc.getPortalPublishState() || getDocKindPortalPublishAllowed(doc)) {
                addPortalPublishStateGeneratedColumn(attachmentsTable);
            }
        }
    }

    protected boolean getDocKindPortalPublishAllowed(SimpleDoc simpleDoc) {
        String query;
        UUID id;
        // The kind's own flag wins. If it is null, the kind is reloaded; without a kind, the kind
        // is looked up through the document.
        if (null != simpleDoc.getDocKind()) {
            if (null != simpleDoc.getDocKind().getPortalPublishAllowed()) {
                return simpleDoc.getDocKind().getPortalPublishAllowed();
            } else {
                query = "select dk from df$DocKind dk" +
                        "    where dk.id = :id";
                id = simpleDoc.getDocKind().getId();
            }
        } else {
            query = "select sd.docKind from df$SimpleDoc sd" +
                    "    where sd.id = :id";
            id = simpleDoc.getId();
        }

        if (null != id) {
            // Both queries return one DocKind loaded with the "edit" view; only the query and the
            // id differ.
            LoadContext<DocKind> ctx = new LoadContext(DocKind.class).setView("edit");
            ctx.setQueryString(query).setParameter("id", id);
            DocKind docKind = dataService.load(ctx);
            // A missing kind counts as not allowed.
            return docKind != null && BooleanUtils.isTrue(docKind.getPortalPublishAllowed());
        } else {
            return false;
        }
    }

    protected Action getTableClickAction(String itemClickAction) {
        // Acts on the datasource's current item, not on a row passed in, and has an empty caption.
        return new AbstractAction(itemClickAction) {
            @Override
            public void actionPerform(Component component) {
                Instance enclosingEntity = attachmentsDs.getItem();
                if (enclosingEntity != null) {
                    FileDescriptor fd = enclosingEntity.getValue("file");
                    if (fd != null) {
                        // Files with a popup menu from the name column open that menu; others are
                        // downloaded directly.
                        PopupButton popupButton = components.get(fd.getId());
                        if (popupButton != null) {
                            popupButton.setPopupVisible(true);
                        } else {
                            // The export format is chosen from the file extension.
                            ExportFormat format = ExportFormat.getByExtension(fd.getExtension());
                            AppBeans.get(ExportDisplay.class).show(fd, format);
                        }
                    }
                }
            }

            @Override
            public String getCaption() {
                return "";
            }
        };
    }

    /**
     * The listener runs on every close, whatever the close action id is.
     */
    public void addCloseListener() {
        ((Window) getFrame()).addListener(actionId -> {
            if (uiListener != null)
                getAppWindow().removeLogoutListener(uiListener);
        });
    }

    protected ThesisAppMainWindow getAppWindow() {
        if (appWindow == null)
            appWindow = DocflowApp.getInstance().getMainWindow();
        return appWindow;
    }

    /**
     * Does nothing once modeInitialized is set, and nothing at all when mode switching is
     * disabled.
     */
    public void validAndPaintMode() {
        // Applies the mode once, after the saved setting has been loaded.
        if (!modeInitialized && showModeAllow) {
            // The caption names the mode the button switches to: in preview mode it offers the
            // general view.
            String viewModeButtonCaption = isPreview ? getMessage("generalviewCaption") : getMessage("previewCaption");
            viewModeButton.setCaption(viewModeButtonCaption);
            setupMode(isPreview);
            modeInitialized = true;
        }
    }

    protected void initActions(Map<String, Object> params) {
        // One query per call; only whether any sub card exists is used.
        List<Card> subCards = getSubCards();
        boolean subCardAttachs = subCards.size() > 0;

        removeAttachmentActions();

        // The calls below also fix the order of items in the create popup.
        initFastUploadAttachmentAction(params);

        initMultiUploadAttachmentAction(params);

        initScanAttachmentAction(params);

        initAddFromBufferAction(params);
        if (subCardAttachs)
            addSubCardAttachAction();

        initNewVersionAttachmentAction(params);

        initAddVersionFromScannerAction(params);

        initAddVersionFromBufferAction(params);
        if (subCardAttachs)
            addVersionSubCardAttachsAction();

        initEditAttachmentAction(params);

        initRemoveAttachmentAction();

        initCopyAttachmentAction(params);

        initRecognitionAttachmentAction();
    }

    protected List<Card> getSubCards() {
        LoadContext<Card> ctx = new LoadContext<>(Card.class);
        // Sub cards are found under the family top of the current card, not the card itself, and
        // are loaded through the unsecured data service with the minimal view.
        ctx.setQueryString("select c from wf$Card c where c.parentCard.id = :cardId").setParameter("cardId", cardDs.getItem().getFamilyTop().getId());
        ctx.setView("_minimal");
        return unsecuredDataService.loadList(ctx);
    }

    /**
     * Clears earlier actions because this can run again each time the card datasource becomes
     * valid. showSystemInfo is kept.
     */
    protected void removeAttachmentActions() {
        // Iterates over a copy, because removing from the live list while iterating over it would
        // fail.
        List<Action> actions = new ArrayList<>(createPopup.getActions());
        for (Action action : actions) {
            createPopup.removeAction(action);
        }

        List<Action> tableActions = new ArrayList<>(attachmentsTable.getActions());
        for (Action action : tableActions) {
            if (!action.getId().equals("showSystemInfo")) {
                attachmentsTable.removeAction(action);
            }
        }
    }

    protected void initFastUploadAttachmentAction(Map<String, Object> params) {
        // The fast upload action goes to the table only, not to the create popup.
        Action fastUploadAction = attachmentActionsTools.createFastUploadAction(attachmentsTable, this, attachmentCreator, WindowManager.OpenType.DIALOG, params);
        fastUploadAction.setCaption(getMessage("actions.file"));
        attachmentsTable.addAction(fastUploadAction);
    }

    protected void initMultiUploadAttachmentAction(Map<String, Object> params) {
        Action multiUploadAction = attachmentActionsTools.createMultiUploadAction(attachmentsTable, this, attachmentCreator, WindowManager.OpenType.DIALOG, params);
        createPopup.addAction(multiUploadAction);
        attachmentsTable.addAction(multiUploadAction);
    }

    protected void initScanAttachmentAction(Map<String, Object> params) {
        Action scanAction = scanningActionsTools.createScanAction(attachmentsTable, (Window) getFrame(), attachmentCreator, params);
        createPopup.addAction(scanAction);
        attachmentsTable.addAction(scanAction);
    }

    protected void initAddFromBufferAction(Map<String, Object> params) {
        Action addFromBufferAction = attachmentActionsTools.createAddFromBufferAction(this, attachmentsTable, attachmentCreator, params);
        addFromBufferAction.setCaption(getMessage("buffer"));
        createPopup.addAction(addFromBufferAction);
        attachmentsTable.addAction(addFromBufferAction);
    }

    protected void initNewVersionAttachmentAction(Map<String, Object> params) {
        NewVersionAction newVersionAction = new TsNewVersionAction(attachmentsTable, WindowManager.OpenType.DIALOG, "actions.newVersion");
        newVersionAction.setWindowParams(params);
        // The action runs only when the handler returns true, that is, when no session exists on
        // the chain's last or main version.
        newVersionAction.setBeforeActionPerformedHandler(() ->
                validateAttachmentEdeSessionNotExists(attachmentsTable.getSelected(), true, true)
        );
        createPopup.addAction(newVersionAction);
        attachmentsTable.addAction(newVersionAction);
    }

    protected void initAddVersionFromScannerAction(Map<String, Object> params) {
        Action addVersionFromScanner = scanningActionsTools.createScanVersionAction(attachmentsTable, this, attachmentCreator, params);
        addVersionFromScanner.setCaption(getCurrentMessage("actions.versionFromScanner"));
        // Only actions that accept a before-handler get the session check; any other action from
        // the tools runs without it.
        if (addVersionFromScanner instanceof Action.HasBeforeActionPerformedHandler) {
            ((Action.HasBeforeActionPerformedHandler) addVersionFromScanner).setBeforeActionPerformedHandler(() ->
                    validateAttachmentEdeSessionNotExists(attachmentsTable.getSelected(), true, true)
            );
        }
        createPopup.addAction(addVersionFromScanner);
        attachmentsTable.addAction(addVersionFromScanner);
    }

    protected void initAddVersionFromBufferAction(Map<String, Object> params) {
        Action addVersionFromBufferAction = attachmentActionsTools.createAddVersionFromBufferAction(this, attachmentsTable, attachmentCreator, params, cardDs);
        addVersionFromBufferAction.setCaption(getMessage("versionBuffer"));
        if (addVersionFromBufferAction instanceof Action.HasBeforeActionPerformedHandler) {
            ((Action.HasBeforeActionPerformedHandler) addVersionFromBufferAction).setBeforeActionPerformedHandler(() ->
                    validateAttachmentEdeSessionNotExists(attachmentsTable.getSelected(), true, true)
            );
        }
        createPopup.addAction(addVersionFromBufferAction);
        attachmentsTable.addAction(addVersionFromBufferAction);
    }

    protected void initEditAttachmentAction(Map<String, Object> params) {
        EditAction editAction = createEditAttachmentAction();
        // A null params map is replaced so the "edit" flag can still be passed.
        Map<String, Object> map = params == null ? new HashMap<>() : params ;
        // When params is not null, the flag goes into the caller's own map, which the later copy
        // action also receives.
        map.put("edit", true);
        editAction.setWindowParams(map);

        attachmentsTable.addAction(editAction);
        // The caption is cleared after binding, because binding takes the action's caption onto
        // the button.
        editAttach.setAction(editAction);
        editAttach.setCaption("");
    }

    protected EditAction createEditAttachmentAction() {
        EditAction editAction = new EditAction(attachmentsTable, WindowManager.OpenType.DIALOG, "edit") {
            @Override
            public void setEnabled(boolean enabled) {
                // Both overrides combine the frame's editable flag, so no later enabling can turn
                // it on in read-only mode.
                super.setEnabled(ThesisCardAttachmentsFrame.this.isEditable() && enabled);
            }

            @Override
            public boolean isEnabled() {
                return super.isEnabled() && ThesisCardAttachmentsFrame.this.isEditable();
            }
        };

        // false checks only the selected attachments themselves, not their chain's last or main
        // version.
        editAction.setBeforeActionPerformedHandler(() ->
                validateAttachmentEdeSessionNotExists(attachmentsTable.getSelected(), false, true)
        );

        return editAction;
    }

    protected void initRemoveAttachmentAction() {
        Action removeAction = createRemoveAttachmentAction();
        removeAttach.setAction(removeAction);
        removeAttach.setCaption("");

        attachmentsTable.addAction(removeAction);
    }

    protected Action createRemoveAttachmentAction() {
        ThesisCardAttachmentsFrameRemoveAttachmentAction removeAction = new ThesisCardAttachmentsFrameRemoveAttachmentAction();
        removeAction.setBeforeActionPerformedHandler(() ->
                validateAttachmentEdeSessionNotExists(attachmentsTable.getSelected(), false, true)
        );
        return removeAction;
    }

    protected class ThesisCardAttachmentsFrameRemoveAttachmentAction extends ThesisRemoveAttachmentAction {
        public ThesisCardAttachmentsFrameRemoveAttachmentAction() {
            // The card datasource in the method reference is fixed when this action is built, so
            // cardDs must already be set, as it is after init.
            super(ThesisCardAttachmentsFrame.this.attachmentsTable, ThesisCardAttachmentsFrame.this.cardDs::getItem, "remove");
        }

        @Override
        public boolean isEnabled() {
            return super.isEnabled() && ThesisCardAttachmentsFrame.this.isEditable();
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled && ThesisCardAttachmentsFrame.this.isEditable());
        }

        /**
         * Besides the datasource removal, the removed items are dropped from the card's own
         * attachments collection, so it stays in step with the table.
         */
        @Override
        protected void doRemove(Set selected, boolean autocommit) {
            // Checked again when removal actually happens, against the very set being removed.
            if (!validateAttachmentEdeSessionNotExists(selected, false, true))
                return;

            super.doRemove(selected, autocommit);

            // The card's collection may be null on some loaded views.
            if (cardDs.getItem().getAttachments() != null) {
                cardDs.getItem().getAttachments().removeAll(selected);
            }
        }
    }

    protected void initCopyAttachmentAction(Map<String, Object> params) {
        Action copyAction = attachmentActionsTools.createCopyAction(attachmentsTable, params);
        // The "copyAttach" button becomes an owner of the copy action, in addition to the table.
        copyAction.addOwner((com.telsaria.cuba.gui.components.Button) getComponentNN("copyAttach"));
        copyAction.setCaption(messages.getMessage(getClass(), "actions.Copy"));

        attachmentsTable.addAction(copyAction);
    }

    @Override
    protected void initCopyPasteActions(Map<String, Object> params) {
        super.initCopyPasteActions(params);

        Button copyAttachBtn = (Button) getComponentNN("copyAttach");
        copyAttachBtn.setAction(attachmentActionsTools.createCopyAction(attachmentsTable, params));
        copyAttachBtn.setCaption(messages.getMessage(getClass(), "actions.Copy"));

        attachmentsTable.addAction(copyAttachBtn.getAction());
    }

    protected void initRecognitionAttachmentAction() {
        recognitionWebIntegration.addRecognitionAction(attachmentsTable, attachmentCreator, cardDs);
    }

    protected void addActionsToHolder(ActionsHolder actionsHolder, @Nullable Action... actions) {
        // Null entries are skipped, so callers can pass actions that may be absent.
        Arrays.stream(actions).forEach(action -> {
            if (action != null) {
                actionsHolder.addAction(action);
            }
        });
    }

    protected Action[] getActionFromOwners(ActionOwner... actionOwners) {
        // Collects the action bound to each owner and drops owners with none.
        return Arrays.stream(actionOwners)
                .map(ActionOwner::getAction)
                .filter(Objects::nonNull)
                .toArray(Action[]::new);
    }

    protected Action[] getActionFromHolders(ActionsHolder... actionsHolders) {
        // Flattens every action of every holder into one array.
        return Arrays.stream(actionsHolders)
                .flatMap(actionsHolder -> actionsHolder.getActions().stream())
                .filter(Objects::nonNull)
                .toArray(Action[]::new);
    }

    protected void addActionsToHolder(ActionsHolder actionsHolder, ActionOwner... actionOwners) {
        addActionsToHolder(actionsHolder, getActionFromOwners(actionOwners));
    }

    protected void addActionsToHolder(ActionsHolder actionsHolder, ActionsHolder... actionsHolders) {
        addActionsToHolder(actionsHolder, getActionFromHolders(actionsHolders));
    }

    /**
     * Puts every action of actionsHolder, then every action bound to the owners, into holder.
     */
    protected void addActionsToHolderCombined(ActionsHolder holder, ActionsHolder actionsHolder,
                                              ActionOwner... actionOwners) {
        addActionsToHolder(holder, actionsHolder);
        addActionsToHolder(holder, actionOwners);
    }

    /**
     * Replaces the popup's content with a one-column grid of buttons built from its actions. An
     * online-edit caption and separator go before the collaborate item, and a separator goes
     * before the updater item.
     */
    protected void createEditAttachPopupContent(PopupButton popupButton) {
        GridLayout gridLayout = AppConfig.getFactory().createComponent(GridLayout.class);
        gridLayout.setColumns(1);
        gridLayout.setStyleName("c-cm-container grid-cm-container edit-attach-cm-container");

        gridLayout.removeAll();
        // Three rows on top of the actions leave room for the caption and the two separators added
        // below.
        gridLayout.setRows(popupButton.getActions().size() + 3);

        // Example with the six actions from initExternalDocEditingActions: resume or join on row
        // 0, the caption on row 1, a separator on row 2, the four create items on rows 3 to 6, a
        // separator on row 7 and the updater item on row 8, nine rows in all.
        int i = 0;
        for (Action action : popupButton.getActions()) {
            if ("createEdeSessionCollaborate".equals(action.getId())) {
                Label label = AppConfig.getFactory().createComponent(Label.class);
                label.setValue(getMessage("onlineEdit"));
                label.setWidth("100%");
                label.setStyleName("edit-attach-caption");
                gridLayout.add(label, 0, i, 0, i);
                i++;

                CssLayout cssLayout = AppConfig.getFactory().createComponent(CssLayout.class);
                cssLayout.setWidth("100%");
                cssLayout.setStyleName("edit-attach-separator");
                cssLayout.setHeight("3px");
                gridLayout.add(cssLayout, 0, i, 0, i);
                i++;

                // Kept so the popup visibility listener can show, hide or disable them later.
                editAttachFilePopupEdeCaption = label;
                editAttachFilePopupEdeSep = cssLayout;
            }

            if ("openMSOfficeAction".equals(action.getId())) {
                CssLayout cssLayout = AppConfig.getFactory().createComponent(CssLayout.class);
                cssLayout.setWidth("100%");
                cssLayout.setStyleName("edit-attach-separator");
                cssLayout.setHeight("3px");
                gridLayout.add(cssLayout, 0, i, 0, i);

                editAttachFilePopupMSOfficeSep = cssLayout;
                i++;
            }

            Button button = AppConfig.getFactory().createComponent(Button.class);
            button.setAction(action);
            button.setWidth("100%");
            gridLayout.add(button, 0, i, 0, i);
            i++;
        }

        popupButton.setPopupContent(gridLayout);
    }

    @Nullable
    protected Card getItem() {
        // Null either when init got no "ITEM" or when no card datasource is set.
        if (cardItem == null || cardDs == null)
            return null;
        return cardDs.getItem();
    }

    /**
     * Outside a process, collaborate and review are allowed. On a process, only the types the
     * process variables list are allowed.
     */
    protected Set<EdeSessionType> getSupportedEdeSessionTypesByPermissions() {
        if (isCardOrPackageDocOnProcess()) {
            // Returns the field itself, filled by initProcInfo, so callers must not change the
            // set.
            return onlineEditingAvailableEdeSessionTypesByProc;
        } else {
            // Outside a process, read-only and individual sessions are never offered, because only
            // these two types pass the create action's check.
            return Sets.newHashSet(EdeSessionType.COLLABORATE, EdeSessionType.REVIEW);
        }
    }

    protected boolean isAttachmentApplicableForEde(CardAttachment cardAttachment) {
        // All five checks must hold: integration on, the attachment is its chain's last or main
        // version, controls visible, its type not disabled, and its extension supported. The
        // attachment type must be set, since its code is read.
        return onlyOfficeConfig.getIntegrationEnable() &&
                cardAttachmentTools.isLastOrMainVersion(attachmentsDs.getItems(), cardAttachment) &&
                isOnlineEditingControlsVisible() &&
                !attachmentService.getDisabledAttachmentTypes().contains(cardAttachment.getAttachType().getCode()) &&
                getExternalDocEditingSupportedExtensions().contains(getFileExt(cardAttachment));
    }

    protected boolean isAttachmentApplicableForMSOfficeUpdater(CardAttachment cardAttachment) {
        // Unsaved files cannot be opened in the desktop editor, since they have no stored content
        // yet.
        return !PersistenceHelper.isNew(cardAttachment.getFile()) &&
                getMSOfficeUpdaterSupportedExtensions().contains(getFileExt(cardAttachment));
    }

    @Nullable
    protected String getFileExt(FileDescriptor fDesc) {
        // The extension comes from the integration tools rather than straight from the descriptor.
        return onlyOfficeIntegrationTools.getFileExtension(fDesc);
    }

    @Nullable
    protected String getFileExt(CardAttachment attachment) {
        if (attachment.getFile() == null) {
            return null;
        }
        return getFileExt(attachment.getFile());
    }

    protected boolean isEdeAccessible() {
        // Needs both the configuration switch for online editing and an enabled, licensed
        // integration.
        return thesisConfig.getAttachEditUseEde() && onlyOfficeIntegrationTools.isIntegrationEnabledAndLicenseExists();
    }

    protected boolean isEdeAccessibleByProcess() {
        // Outside a process online editing is open; on a process the process variables must have
        // enabled it.
        return getItem() != null && (!isCardOrPackageDocOnProcess() || isOnlineEditingUsedOnProcess());
    }

    /**
     * The updater stays usable whenever online editing is off or unlicensed, so some way to edit a
     * file always remains.
     */
    protected boolean isMsOfficeUpdaterAccessible() {
        return thesisConfig.getAttachEditUseMsOfficeUpdater()
                || !onlyOfficeConfig.getIntegrationEnable()
                || !licensingService.getExternalDocEditingIntegrationEnabled();
    }

    /**
     * Administrators always have initiator rights. On a process, the user needs a current
     * assignment whose process role is among the initiator roles the process allows. Outside a
     * process, only the substituted initiator of the session qualifies.
     */
    protected boolean isCurrentUserHasInitiatorAccess(ExternalDocEditingSession attachmentSession) {
        UserSession curUserSession = userSessionSource.getUserSession();
        if (userSessionTools.isSessionUserAdministrator(curUserSession)) {
            return true;
        }
        if (isCardOrPackageDocOnProcess()) {
            // getActualAssignmentInfos queries the workflow service on each call, and it is called
            // twice here.
            if (onlineEditingEnabledByProc && !getActualAssignmentInfos().isEmpty()) {
                for (AssignmentInfo info : getActualAssignmentInfos()) {
                    // Each assignment is loaded with the "with-proc-role" view so its process role
                    // code can be compared with the allowed initiator roles.
                    LoadContext<Assignment> ctx = new LoadContext<>(Assignment.class)
                            .setId(info.getAssignmentId())
                            .setView("with-proc-role");
                    Assignment assignment = dataService.load(ctx);
                    if (initiatorAuthoritiesRolesByProc.contains(assignment.getCardRole().getProcRole().getCode())) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            User curOrSubstUser = curUserSession.getCurrentOrSubstitutedUser();
            return curOrSubstUser.equals(attachmentSession.getSubstitutedInitiator());
        }
    }

    protected boolean isActiveSessionExistsForMainOrLastVersion(CardAttachment attachment) {
        // Uses the cached session list, so a session started elsewhere since the last reload is
        // not seen here.
        CardAttachment lastOrMainVersion = cardAttachmentTools.getLastOrMainVersion(attachmentsDs.getItems(), attachment);
        if (lastOrMainVersion == null) {
            return false;
        }

        List<ExternalDocEditingSession> attachmentsSessions = getExternalDocEditingSessions(lastOrMainVersion);
        return CollectionUtils.isNotEmpty(attachmentsSessions);
    }

    /**
     * Results are in the order create, resume or join, then MS Office updater.
     * EditAttachFileAction runs the first entry, so this order decides what the single edit button
     * does.
     */
    protected List<EditAttachOption> getEditAttachApplicableOptions(@Nullable CardAttachment cardAttachment) {
        if (cardAttachment == null) {
            return Collections.emptyList();
        }

        // At most one online option and one updater option are added. Example: the current user
        // started a session on the main version, and the file's extension is in the updater
        // formats, which gives resume and then updater edit.
        List<EditAttachOption> result = new ArrayList<>(4);

        boolean edeAccessible = isEdeAccessible();
        boolean msOfficeUpdaterAccessible = isMsOfficeUpdaterAccessible();
        boolean edeAccessibleByProcess = isEdeAccessibleByProcess();

        if (edeAccessible && edeAccessibleByProcess && isOnlineEditingControlsVisible()) {
            // When any version of the chain is being edited, only resume or join can be offered,
            // and only on the version that holds the session. The session's initiator resumes;
            // others may join unless the session is INDIVIDUAL.
            if (isActiveSessionExistsForMainOrLastVersion(cardAttachment)) {
                if (isAttachmentApplicableForEde(cardAttachment)) {
                    List<ExternalDocEditingSession> attachmentsSessions = getExternalDocEditingSessions(cardAttachment);
                    if (CollectionUtils.isNotEmpty(attachmentsSessions)) {
                        // Only the first cached session of the attachment decides between resume
                        // and join.
                        ExternalDocEditingSession attachmentSession = attachmentsSessions.get(0);

                        UserSession curUserSession = userSessionSource.getUserSession();
                        User curOrSubstUser = curUserSession.getCurrentOrSubstitutedUser();
                        if (curOrSubstUser.equals(attachmentSession.getSubstitutedInitiator())) {
                            result.add(EditAttachOption.EDE_SESSION_RESUME);
                        } else if (!EdeSessionType.INDIVIDUAL.equals(attachmentSession.getSessionType())) {
                            result.add(EditAttachOption.EDE_SESSION_JOIN);
                        }
                    }
                }
            } else if (isAttachmentApplicableForEde(cardAttachment) &&
                    (!isCardOrPackageDocOnProcess() || !getActualAssignmentInfos().isEmpty())) {
                // On a process, a new session may be started only by a user with a current
                // assignment.
                result.add(EditAttachOption.EDE_SESSION_CREATE);
            }
        }
        // The updater option needs a card, regardless of the online-editing checks above.
        if (cardItem != null && msOfficeUpdaterAccessible && isAttachmentApplicableForMSOfficeUpdater(cardAttachment)) {
            result.add(EditAttachOption.MS_OFFICE_UPDATER_EDIT);
        }
        return result;
    }

    protected void initExternalDocEditingActions() {
        // The plain button always runs EditAttachFileAction, which acts only when exactly one
        // option applies.
        editAttachFile.setAction(new EditAttachFileAction(attachmentsTable));
        // This only sets the first state; initExternalDocEditingButtons decides visibility from
        // then on.
        editAttachFilePopup.setVisible(editable);

        // The complete button starts hidden until a selection qualifies for it.
        setVisibleByUiPermissions(false, completeEdeSessionBtn);

        // The insertion order below is also the row order in the popup grid.
        editAttachFilePopup.addAction(new ResumeOrJoinToExternalDocEditingAction(attachmentsTable));
        editAttachFilePopup.addAction(new CreateExternalDocEditingAction("createEdeSessionCollaborate", attachmentsTable, EdeSessionType.COLLABORATE));
        editAttachFilePopup.addAction(new CreateExternalDocEditingAction("createEdeSessionReview", attachmentsTable, EdeSessionType.REVIEW));
        editAttachFilePopup.addAction(new CreateExternalDocEditingAction("createEdeSessionReadOnly", attachmentsTable, EdeSessionType.READ_ONLY));
        editAttachFilePopup.addAction(new CreateExternalDocEditingAction("createEdeSessionIndividual", attachmentsTable, EdeSessionType.INDIVIDUAL));
        editAttachFilePopup.addAction(new OpenMSOfficeAction(attachmentsTable));

        createEditAttachPopupContent(editAttachFilePopup);

        // The action keeps this frame and the host screen.
        completeEdeSessionBtn.setAction(new CompleteExternalDocEditingAction(attachmentsTable, this, getHostScreen()));

        // Puts the popup's actions and the actions of both buttons onto both tables as well.
        addActionsToHolderCombined(attachmentsTable, editAttachFilePopup, editAttachFile, completeEdeSessionBtn);
        addActionsToHolderCombined(previewAttachmentsTable, editAttachFilePopup, editAttachFile, completeEdeSessionBtn);

        // With an empty selection, a card and an editable frame, this shows the plain button and
        // hides the popup.
        initExternalDocEditingButtons(Collections.emptySet());
        editAttachFilePopup.addPopupVisibilityListener(popupVisibilityEvent -> {
            // Each create item's visibility comes from its refreshState, which combines permission
            // and applicability for the current selection.
            boolean isCreateActionsVisible =
                    editAttachFilePopup.getAction("createEdeSessionCollaborate").isVisible() ||
                            editAttachFilePopup.getAction("createEdeSessionReview").isVisible() ||
                            editAttachFilePopup.getAction("createEdeSessionReadOnly").isVisible() ||
                            editAttachFilePopup.getAction("createEdeSessionIndividual").isVisible();

            if (editAttachFilePopupEdeCaption != null) {
                editAttachFilePopupEdeCaption.setVisible(isCreateActionsVisible);
                editAttachFilePopupEdeSep.setVisible(isCreateActionsVisible);

                // With no session actions at all, the online-edit caption stays shown but
                // disabled.
                if (!isCreateActionsVisible && !editAttachFilePopup.getAction("resumeOrJoinEdeSession").isVisible()) {
                    editAttachFilePopupEdeCaption.setVisible(true);
                    editAttachFilePopupEdeCaption.setEnabled(false);
                } else {
                    editAttachFilePopupEdeCaption.setEnabled(true);
                }
            }

            // The updater separator is needed only when both the updater item and some
            // create-session item are shown.
            boolean isSepVisible = editAttachFilePopup.getAction("openMSOfficeAction").isVisible() && isCreateActionsVisible;
            if (editAttachFilePopupMSOfficeSep != null) {
                editAttachFilePopupMSOfficeSep.setVisible(isSepVisible);
            }
        });
    }

    protected List<ExternalDocEditingSession> getExternalDocEditingSessions(CardAttachment attachment) {
        // Before the first load, no attachment counts as being edited.
        if (externalDocEditingSessions == null) {
            return Collections.emptyList();
        }
        // Sessions are matched by attachment equality, and a new list is built on every call.
        return externalDocEditingSessions.stream()
                .filter(session -> attachment.equals(session.getAttachment()))
                .collect(Collectors.toList());
    }

    protected List<String> getExternalDocEditingSupportedExtensions() {
        // The integration's own list of supported formats.
        return OnlyOfficeConstants.SUPPORTED_FILE_EXTENSIONS;
    }

    protected List<String> getMSOfficeUpdaterSupportedExtensions() {
        // A comma-separated list of extensions; blank means no format is supported.
        String property = AppContext.getProperty("thesis.updater.formats");
        if (StringUtils.isBlank(property)) {
            return Collections.emptyList();
        }
        // Example: "doc,docx" gives "doc" and "docx". Entries are not trimmed, so a space after a
        // comma becomes part of the next extension.
        return Arrays.asList(StringUtils.split(property, ","));
    }

    protected void setVisibleByUiPermissions(boolean visible, @Nullable Action... actions) {
        Arrays.stream(actions).forEach(action -> {
            // Actions that are not SecuredAction are left unchanged.
            if (action != null && action instanceof Action.SecuredAction) {
                ((Action.SecuredAction) action).setVisibleByUiPermissions(visible);
            }
        });
    }

    protected void setVisibleByUiPermissions(boolean visible, ActionOwner... actionOwners) {
        setVisibleByUiPermissions(visible, getActionFromOwners(actionOwners));
    }

    protected void setVisibleByUiPermissions(boolean visible, ActionsHolder... actionsHolders) {
        setVisibleByUiPermissions(visible, getActionFromHolders(actionsHolders));
    }

    /**
     * The plain edit button shows when the selection is not exactly one attachment or there are no
     * popup options. The popup shows when the options need a choice. Neither shows for a read-only
     * frame or a frame without a card.
     */
    protected void initExternalDocEditingButtons(Collection<ThesisCardAttachment> attachments) {
        boolean isEdeAccessible = isEdeAccessible();
        boolean isMsOfficeUpdaterAccessible = isMsOfficeUpdaterAccessible();

        if (cardItem != null && editable) {
            // Zero or several selected attachments always get the plain button.
            if (attachments.size() != 1) {
                editAttachFile.setVisible(true);
                editAttachFilePopup.setVisible(false);
            } else if (isEdeAccessible && isMsOfficeUpdaterAccessible) {
                // Example: with both editors available, a single CREATE option shows the popup so
                // the user can pick a session type, and no options show the plain button.
                List<EditAttachOption> editAttachOptions = getEditAttachApplicableOptions(attachments.iterator().next());
                editAttachFile.setVisible(editAttachOptions.size() == 0);
                editAttachFilePopup.setVisible(editAttachOptions.size() > 0);
            } else if (isMsOfficeUpdaterAccessible) {
                // Without online editing only the updater remains, so the plain button covers it.
                editAttachFile.setVisible(true);
                editAttachFilePopup.setVisible(false);
            } else {
                // Example: a single CREATE option with exactly one allowed session type shows the
                // plain button; with two allowed types the popup is shown.
                List<EditAttachOption> editAttachOptions = getEditAttachApplicableOptions(attachments.iterator().next());
                if (editAttachOptions.size() == 0) {
                    editAttachFile.setVisible(true);
                    editAttachFilePopup.setVisible(false);
                } else if (editAttachOptions.size() == 1 &&
                        (!editAttachOptions.get(0).equals(EditAttachOption.EDE_SESSION_CREATE) ||
                                getSupportedEdeSessionTypesByPermissions().size() == 1)) {
                    editAttachFile.setVisible(true);
                    editAttachFilePopup.setVisible(false);
                } else {
                    editAttachFile.setVisible(false);
                    editAttachFilePopup.setVisible(true);
                }
            }
        } else {
            editAttachFile.setVisible(false);
            editAttachFilePopup.setVisible(false);
        }

        // Complete-session is offered only when every selected attachment is an applicable last or
        // main version, has an active session, and the user has initiator access to each one. A
        // single failure hides it.
        if (isEdeAccessible
                && attachments.size() != 0
                && cardAttachmentTools.isLastOrMainVersions(attachmentsDs.getItems(), attachments)
                && isOnlineEditingControlsVisible()
                && !CollectionUtils.containsAny(attachmentService.getDisabledAttachmentTypes(),
                attachments.stream().map(a -> a.getAttachType().getCode()).collect(Collectors.toSet()))
                && getExternalDocEditingSupportedExtensions()
                .containsAll(attachments.stream().map(a -> getFileExt(a)).collect(Collectors.toSet()))) {
            for (ThesisCardAttachment attachment : attachments) {
                List<ExternalDocEditingSession> attachmentsSessions = getExternalDocEditingSessions(attachment);
                if (CollectionUtils.isNotEmpty(attachmentsSessions)) {
                    ExternalDocEditingSession attachmentSession = attachmentsSessions.get(0);
                    // The first attachment without a session, or without initiator access, hides
                    // the button and ends the method.
                    if (!isCurrentUserHasInitiatorAccess(attachmentSession)) {
                        setVisibleByUiPermissions(false, completeEdeSessionBtn);
                        return;
                    }
                } else {
                    setVisibleByUiPermissions(false, completeEdeSessionBtn);
                    return;
                }
            }

            setVisibleByUiPermissions(true, completeEdeSessionBtn);
        } else {
            setVisibleByUiPermissions(false, completeEdeSessionBtn);
        }
    }

    protected void displayAttachment(Attachment attachment) {
        if (attachment != null) {
            // The previewer shows only in preview mode, with mode switching allowed and a
            // selection in the preview table; a null attachment changes nothing.
            previewer.setVisible(isModePreview() && showModeAllow && previewAttachmentsTable.getSelected().size() > 0);
            previewer.setAttachment(attachment);
            setAttachmentDescription(attachment);
        }
    }

    protected Action createSubCardAttachsAction() {
        // Opens the attachment lookup in this tab for the family's top card; the chosen items go
        // to AddSubordinateAttachHandler.
        return new AbstractAction("subCardAttachs") {

            @Override
            public void actionPerform(Component component) {
                openLookup("tm$Attachment.browse", new AddSubordinateAttachHandler(), WindowManager.OpenType.THIS_TAB, getSubCardAttachsParams());
            }

            @Override
            public String getCaption() {
                return getMessage("subCardAttachs");
            }
        };
    }

    protected Action createVersionSubCardAttachsAction() {
        // With exactly one row selected, opens a single-select lookup whose chosen attachment
        // becomes a new version of that row.
        return new AbstractAction("versionSubCardAttachs") {
            @Override
            public void actionPerform(Component component) {
                if (attachmentsTable.getSelected().size() == 1) {
                    Attachment prevVersion = (Attachment) attachmentsTable.getSingleSelected();
                    Card card = cardDs.getItem();
                    if (card != null && !PersistenceHelper.isNew(card)) {
                        // Refreshes a saved card first, so the version is added to the current
                        // item and a deleted item is reported instead.
                        attachmentsTable.getDatasource().refresh();
                        prevVersion = (Attachment) attachmentsTable.getDatasource()
                                .getItem(prevVersion.getId());
                        if (prevVersion == null) {
                            showNotification(messages.getMessage(getClass(), "warning.itemWasDeleted"), Frame.NotificationType.HUMANIZED);
                            attachmentsTable.setSelected((Entity) null);
                            return;
                        }
                    }

                    openLookup("tm$Attachment.browse", new AddVersionSubordinateAttachHandler(prevVersion),
                            WindowManager.OpenType.THIS_TAB, getVersionSubCardAttachsParams());
                } else if (attachmentsTable.getSelected().size() > 1) {
                    showNotification(getMessage("selectMoreThanOneFile"), Frame.NotificationType.WARNING);
                } else {
                    showNotification(getMessage("selectAttachmentForVersion"), Frame.NotificationType.WARNING);
                }
            }

            @Override
            public String getCaption() {
                return getMessage("versionSubCardAttachs");
            }
        };
    }

    protected void initStampAttachmentButton() {
        Window mainWindow = ComponentsHelper.getWindow(this);
        // The stamp button is added only for non-template documents outside a transition form. It
        // starts disabled until a selection enables it.
        if (cardDs.getItem() instanceof Doc && !Boolean.TRUE.equals(TsPersistenceHelper.getIfAccessible(cardDs.getItem(), "template")) &&
                !(mainWindow.getFrameOwner() instanceof TransitionForm)) {
            attachmentsTable.addAction(new StampAttachmentAction(attachmentsTable));
            // The button takes the action just added to the table, so both share one instance and
            // one enabled state.
            stampAttachment.setAction(attachmentsTable.getAction("stampAttachment"));
            stampAttachment.setCaption("");
            stampAttachment.setEnabled(false);
        }
    }

    protected void initLegalDocCreateDocumentZipAction() {
        // The licence is checked first, then the service decides for this card.
        if (licensingService.getLegalDocIntegrationEnabled()) {
            Card card = cardDs.getItem();
            if (legalDocIntegrationService.isCreateDocumentZipAvailable(card)) {
                legalDocDocumentZip.setAction(new LegalDocDocumentZipAction(card));
                legalDocDocumentZip.setVisible(true);
            }
        }
    }

    protected Map<String, Object> getSubCardAttachsParams() {
        Map<String, Object> lookupParams = new HashMap<>();
        lookupParams.put("card", cardDs.getItem().getFamilyTop());
        return lookupParams;
    }

    protected Map<String, Object> getVersionSubCardAttachsParams() {
        Map<String, Object> lookupParams = new HashMap<>();
        lookupParams.put("card", cardDs.getItem().getFamilyTop());
        // Multi-selection is off, since a new version has exactly one source.
        WindowParams.MULTI_SELECT.set(lookupParams, false);

        return lookupParams;
    }

    protected void setAttachmentDescription(Attachment attachment) {
        if (attachment != null) {
            StringBuilder sb = new StringBuilder();
            FileDescriptor descriptor = attachment.getFile();
            if (descriptor != null) {
                sb.append(getMessage("file")).append(" ").append(descriptor.getName()).append(" ");
                sb.append("| ");
                sb.append(getMessage("createDate")).append(" ").append(dateFormat.format(descriptor.getCreateDate())).append(" ");
                sb.append("| ");
                String formattedSize = FileDownloadHelper.formatFileSize(descriptor.getSize());
                sb.append(getMessage("size")).append(" ").append(formattedSize).append(" ");
                sb.append("| ");
            }
            // The substituted creator's name is used when present and not empty; otherwise the
            // createdBy value is shown.
            String userLastName = attachment.getSubstitutedCreator() != null ? attachment.getSubstitutedCreator().getName() : "";
            sb.append(getMessage("creator")).append(" ").append(StringUtils.isNotEmpty(userLastName) ? userLastName : attachment.getCreatedBy()).append(" ");
            previewer.setFileInfo(sb.toString());
        } else {
            previewer.setFileInfo("");
        }
    }


    protected void addSubCardAttachAction() {
        Action action = createSubCardAttachsAction();
        // Skips adding when the action already exists, because a new sub card calls this again.
        for (Action a : createPopup.getActions()) {
            if ("subCardAttachs".equals(a.getId()))
                return;
        }
        createPopup.addAction(action);
        attachmentsTable.addAction(action);
    }

    protected void addVersionSubCardAttachsAction() {
        Action action = createVersionSubCardAttachsAction();
        // Same duplicate check as addSubCardAttachAction, by action id in the create popup.
        for (Action a : createPopup.getActions()) {
            if ("versionSubCardAttachs".equals(a.getId()))
                return;
        }
        createPopup.addAction(action);
        attachmentsTable.addAction(action);
    }

    /**
     * Called when a sub card appears, so the sub card actions become available and the access
     * flags are recomputed without rebuilding every action.
     */
    public void onSubCardCreated() {
        addSubCardAttachAction();
        addVersionSubCardAttachsAction();
        initActionAccess();
    }

    /**
     * Opening the attachments tab reloads the list from the server. Items created in this window
     * but not yet saved are kept in a copy beforehand and added back afterwards, because the
     * refresh would drop them.
     */
    private void initTimer() {
        TabSheet tabsheet = (TabSheet) getComponentNN("tabsheet");
        // Any other tab stops the background refresh.
        tabsheet.addSelectedTabChangeListener(e -> {
            if (e.getSelectedTab() != null && "attachmentsTab".equals(e.getSelectedTab().getName()) && attachmentsAutoRefreshEnabled) {
                boolean cardIsNew = PersistenceHelper.isNew((Entity) cardDs.getItem());

                Entity selected = null;
                Collection<ThesisCardAttachment> createList = new LinkedList<>(attachmentsDs.getItemsToCreate());
                // For a new card the preview selection is saved and restored, provided the item is
                // still present after the refresh.
                if (cardIsNew) selected = previewAttachmentsTable.getSingleSelected();
                reloadAttachmentsInfo();

                for (ThesisCardAttachment ca : createList) {
                    attachmentsDs.addItem(ca);
                }
                // The saved selection is restored only if the item survived the refresh.
                if (cardIsNew && selected != null && attachmentsDs.containsItem((UUID) selected.getId()))
                    previewAttachmentsTable.setSelected(selected);
                // Only from here on does the shared timer refresh this frame.
                disableTimer = false;
            } else {
                disableTimer = true;
            }
        });

        // The shared timer from the application instance. When the application has none, no timer
        // refresh is set up.
        Timer timer = DocflowApp.getInstance().getRefreshTimer();
        if (timer != null) {
            Timer.ActionListener refreshAttachmentListener = getRefreshAttachmentTimerListener();
            // The listener is removed when the frame closes, so a closed frame no longer reacts to
            // the timer.
            timer.addActionListener(refreshAttachmentListener);
            timer.start();

            ((Window) getFrame()).addListener(actionId ->
                    timer.removeActionListener(refreshAttachmentListener));
        }
    }

    /**
     * Factory hook for subclasses that need a different timer behaviour.
     */
    protected RefreshAttachmentTimerListener getRefreshAttachmentTimerListener() {
        return new RefreshAttachmentTimerListener();
    }

    protected void addFileNameGeneratedColumn(final com.telsaria.cuba.gui.components.Table table) {
        // The column reads items from this table's own datasource.
        final CollectionDatasource<? extends BaseUuidEntity, UUID> ds = table.getDatasource();
        final MetaPropertyPath nameProperty = ds.getMetaClass().getPropertyPath("file.name");
        com.vaadin.v7.ui.Table vTable = WebComponentsHelper.unwrap(table);
        vTable.removeGeneratedColumn(nameProperty);

        // The updater formats are read once when the column is set up, not for every cell.
        List<String> formats = getMSOfficeUpdaterSupportedExtensions();

        vTable.addGeneratedColumn(nameProperty, (com.vaadin.v7.ui.Table.ColumnGenerator & Serializable) (source, itemId, columnId) -> {
            BaseUuidEntity enclosingEntity = ds.getItem((UUID) itemId);
            if (enclosingEntity != null) {
                FileDescriptor fd = enclosingEntity.getValue("file");
                if (fd != null) {
                    return createFileNameComponent(fd, formats, enclosingEntity);
                }
            }
            // Rows without a file get an empty label.
            return new com.vaadin.ui.Label();
        });
    }

    protected com.vaadin.ui.Component createFileNameComponent(final FileDescriptor fd, List<String> formats, BaseUuidEntity enclosingEntity) {
        com.vaadin.ui.Component component;
        // An unsaved file has no stored content yet, so its name is shown as plain text.
        if (PersistenceHelper.isNew(fd)) {
            component = new com.vaadin.ui.Label(fd.getName());
            component.setStyleName("thesis-link");
        } else if (formats != null && formats.contains(getFileExt(fd)) && isAdditionalActionsToPopupButtonNeeded(enclosingEntity, fd)) {
            // Reached only when the extension is listed and the hook below returns true. In this
            // class the hook always returns false, so only subclasses take this path.
            PopupButton popupButton = createPopupAction(fd);
            addAdditionalActionsToPopupButton(enclosingEntity, fd, popupButton);
            component = WebComponentsHelper.unwrap(popupButton);
            component.addStyleName("thesis-link");
            component.addStyleName("thesis-dashed");
        } else {
            com.vaadin.ui.Button button = new com.vaadin.ui.Button(
                    fd.getName(),
                    (com.vaadin.ui.Button.ClickListener & Serializable) event -> {
                        // The export format follows the file extension.
                        ExportFormat format = ExportFormat.getByExtension(fd.getExtension());
                        // Illegal characters are removed from the descriptor's name before the
                        // download.
                        fd.setName(FileDownloadTools.removeIllegalCharacters(fd.getName()));
                        AppBeans.get(ExportDisplay.class).show(fd, format);
                    }
            );
            component = button;
            component.setStyleName("thesis-link");
        }
        return component;
    }

    protected boolean isAdditionalActionsToPopupButtonNeeded(Instance enclosingEntity, FileDescriptor fd) {
        return false;
    }

    protected void addAdditionalActionsToPopupButton(Instance enclosingEntity, FileDescriptor fd, PopupButton popupButton) { }

    /**
     * Stores the popup under the file id, so the row click can open it, and gives it an "open"
     * action that downloads the file.
     */
    protected PopupButton createPopupAction(final FileDescriptor fd) {
        PopupButton popupButton = componentsFactory.createComponent(PopupButton.class);
        // Remembered by file id so a row click can open the same menu.
        components.put(fd.getId(), popupButton);
        popupButton.setCaption(fd.getName());

        popupButton.addAction(new AbstractAction("open") {
            @Override
            public void actionPerform(Component component) {
                ExportFormat format = ExportFormat.getByExtension(fd.getExtension());
                AppBeans.get(ExportDisplay.class).show(fd, format);
            }

            @Override
            public String getCaption() {
                return getMessage("actions.Open");
            }
        });

        return popupButton;
    }

    protected Boolean isOpenInMsOfficeActionNeeded(Instance entity) {
        // Hook: in this class the updater item is allowed for every entity; subclasses can narrow
        // it.
        return true;
    }

    protected MetaClass getEntityOriginalMetaClassNN(MetaClass entityMetaClass) {
        // For an extended entity this gives the original meta class, whose name forms message keys
        // such as "save<name>".
        MetaClass originalMetaClass = metadata.getExtendedEntities().getOriginalMetaClass(entityMetaClass);
        return originalMetaClass != null ? originalMetaClass : entityMetaClass;
    }

    protected void addPortalPublishStateGeneratedColumn(com.telsaria.cuba.gui.components.Table table) {
        com.vaadin.v7.ui.Table vTable = WebComponentsHelper.unwrap(table);
        // The header and generator are set on the underlying table; an earlier generator with the
        // same id is removed first.
        vTable.setColumnHeader(portalPublishStateColumnId, getMessage(portalPublishStateColumnId));
        vTable.removeGeneratedColumn(portalPublishStateColumnId);
        vTable.addGeneratedColumn(portalPublishStateColumnId, (com.vaadin.v7.ui.Table.ColumnGenerator & Serializable) (source, itemId, columnId) -> {
            ThesisCardAttachment cardAttachment = (ThesisCardAttachment) table.getDatasource().getItem(itemId);
            Embedded embedded = componentsFactory.createComponent("embedded");
            embedded.setType(Embedded.Type.IMAGE);
            if (cardAttachment != null && cardAttachment.getPortalPublishState() != null) {
                ThemeResource resource;
                // Published and marked-to-unpublish attachments show as checked; every other state
                // shows as unchecked.
                if (cardAttachment.getPortalPublishState() != PortalPublishState.PUBLISHED &&
                        cardAttachment.getPortalPublishState() != PortalPublishState.MARKED_TO_UNPUBLISH) {
                    resource = new ThemeResource("components/table/images/checkbox-unchecked.png");
                } else {
                    resource = new ThemeResource("components/table/images/checkbox-checked.png");
                }
                // The tooltip is the message keyed by the state's name.
                embedded.setDescription(getMessage(String.valueOf(cardAttachment.getPortalPublishState())));
                embedded.setSource(resource.toString());
            } else {
                // Attachments with no publish state get a hidden image.
                embedded.setVisible(false);
            }
            return embedded;
        });
    }

    protected SignaturesColumnGenerator getSignaturesColumnGenerator() {
        return new SignaturesColumnGenerator();
    }

    /**
     * Builds a link button for attachments with signatures that opens the signature list in an 800
     * by 600 dialog.
     */
    protected class SignaturesColumnGenerator implements com.telsaria.cuba.gui.components.Table.ColumnGenerator {

        @Override
        public Component generateCell(Entity entity) {

            Attachment attachment = (Attachment) entity;

            // Only attachments with a non-blank signatures string get the button; others get an
            // empty label.
            if (attachment != null && !StringUtils.isBlank(attachment.getSignatures())) {
                Button button = componentsFactory.createComponent(Button.class);
                button.setCaption(getMessage("showSignatures"));
                button.setAction(new AbstractAction("showSignatures") {
                    @Override
                    public void actionPerform(Component component) {
                        List<SignatureEntity> list = signatureService.getSignatureEntities(attachment);
                        // When the service returns no signature entities, the click does nothing.
                        if (!list.isEmpty()) {
                            Map<String, Object> params = getShowSignaturesWindowParams(list);
                            openWindow("showSignatures", WindowManager.OpenType.DIALOG, params)
                                    .getDialogOptions()
                                    .setWidth(800f)
                                    .setHeight(600f);
                        }
                    }
                });
                button.setStyleName("thesis-link");
                return button;
            } else {
                return componentsFactory.createComponent(Label.class);
            }
        }

        protected Map<String, Object> getShowSignaturesWindowParams(List<SignatureEntity> signatures) {
            Map<String, Object> params = new HashMap<>();
            params.put("signatures", signatures);
            params.put("disableApplySettings", true);

            return params;
        }
    }

    /*
    Column generator for 'Sign' column
     */
    protected SignColumnGenerator getSignColumnGenerator(boolean editable) {
        return new SignColumnGenerator(editable);
    }

    /**
     * Builds a checkbox bound to the attachment's sign flag; signEditable decides whether it can
     * be clicked.
     */
    protected class SignColumnGenerator implements com.telsaria.cuba.gui.components.Table.ColumnGenerator {

        private boolean signEditable;

        public SignColumnGenerator(boolean editable) {
            this.signEditable = editable;
        }

        @Override
        public Component generateCell(Entity entity) {
            ThesisCardAttachment attachment = (ThesisCardAttachment) entity;

            // Only root rows (the version chains) get a sign checkbox.
            if (attachment != null && attachmentsDs.isRoot(attachment.getId())) {
                CheckBox checkBox = componentsFactory.createComponent(CheckBox.class);
                checkBox.setValue(attachment.getSign());
                checkBox.setEnabled(signEditable);
                // The listener flips the entity flag instead of reading the box value, so each
                // change must match exactly one flip.
                checkBox.addValueChangeListener(e -> setAttachmentSign(attachment));

                return checkBox;
            } else {
                // Child rows get null, leaving the cell empty.
                return null;
            }
        }
    }

    /**
     * Runs at most once per frame, even though it is called both right away and from the card
     * datasource listener.
     */
    public void initAttachmentsSignatures(Card card) {
        // signatures are initialized only once
        if (attachmentSignaturesInitialized) return;
        attachmentSignaturesInitialized = true;

        // Decided from the card given here, which may come from an item change event rather than
        // cardDs.
        boolean useSignature = isUseSignature(card);

        if (useSignature) {
            attachmentsTable.addGeneratedColumn("signatures", getSignaturesColumnGenerator());
            checkAttachSignaturesBtn.setAction(new CheckAttachSignaturesAction());
            checkAttachSignaturesBtn.setVisible(true);

            // доп. действия
            if (licensingService.getKazakhstanDSIntegrationEnabled()) {
                // Only one save action is added, for the first licensed provider in the order
                // checked here.
                attachmentsTable.addAction(new SaveAttachedSignatureWithAllSigners("KazakhstanDS"));
            } else if (licensingService.getCryptoProIntegrationEnabled()) {
                attachmentsTable.addAction(new SaveAttachedSignatureWithAllSigners("CryptoPro"));
            }
        } else {
            removeColumn(attachmentsTable, "signatures");
            // Without signatures the button is removed from the panel, not just hidden.
            attachmentsTable.getButtonsPanel().remove(checkAttachSignaturesBtn);
        }

        // The per-attachment sign column also needs signatures in use, not only permission from
        // the access data.
        if (useSignature && accessData != null && accessData.isAttachmentSignColumnEnabled()) {
            // Whether the boxes can be clicked comes from the access data.
            attachmentsTable.addGeneratedColumn("sign", getSignColumnGenerator(accessData.isUserCanSelectSignAttachments()));
        } else {
            removeColumn(attachmentsTable, "sign");
        }
    }

    protected boolean isUseSignature(Card card) {
        // Example: a template instance or a task never uses signatures, even when the service has
        // them switched on.
        return isSignaturesEnabled()
                && signatureService.getUseSignature()
                && card instanceof HasSignatures
                && !(card instanceof Templatable && ((Templatable) card).isTemplateInstance())
                && !(card instanceof Task);
    }

    /**
     * Toggles and applies the mode but does not store it; saveModeSetting does that.
     */
    public void switchMode() {
        isPreview = !isPreview;
        String viewModeButtonCaption = isPreview ? getMessage("generalviewCaption") : getMessage("previewCaption");
        viewModeButton.setCaption(viewModeButtonCaption);
        setupMode(isPreview);
    }

    public void setupMode(Boolean isPreview) {
        if (isPreview) {
            setupToPreview();
        } else {
            setupToSimpleMode();
        }
    }

    public boolean isModePreview() {
        return isPreview;
    }

    public ThesisWebSplitPanel getResolutionSplit() {
        return this.resolutionSplit;
    }

    /**
     * Entering preview picks the first attachment when none is selected, so the viewer has
     * something to show.
     */
    protected void setupToPreview() {
        previewSplit.show();
        if (resolutionSplit != null)
            resolutionSplit.hide();
        previewer.setVisible(previewAttachmentsTable.getSelected().size() > 0);
        visibilityPreviewTable();
        if (CollectionUtils.isEmpty(attachmentsTable.getSelected())) {
            // When nothing is selected, the first item the datasource yields is selected.
            Iterator iterator = attachmentsDs.getItems().iterator();
            if (iterator.hasNext())
                attachmentsTable.setSelected((Entity) iterator.next());
        }
        previewAttachmentsTable.setSelected(attachmentsTable.getSelected());
        displayAttachment((Attachment) attachmentsDs.getItem());
    }

    protected void setupToSimpleMode() {
        previewSplit.hide();
        if (resolutionSplit != null)
            resolutionSplit.show();
        visibilityGeneralTable();
        previewer.setVisible(false);
        // Copies the preview selection back, so leaving preview keeps the selected rows.
        attachmentsTable.setSelected(previewAttachmentsTable.getSelected());
    }

    protected void visibilityPreviewTable() {
        previewAttachmentsTable.setVisible(true);
        // The active table is moved out of the box, and the other one is put in and expanded to
        // fill it.
        attachmentViewerBox.remove(attachmentsTable);
        attachmentViewerBox.add(previewAttachmentsTable);
        attachmentViewerBox.expand(previewAttachmentsTable);
    }

    protected void visibilityGeneralTable() {
        attachmentsTable.setVisible(true);
        attachmentViewerBox.remove(previewAttachmentsTable);
        attachmentViewerBox.add(attachmentsTable);
        attachmentViewerBox.expand(attachmentsTable);
    }

    /**
     * Saved only after the mode was first applied, so a frame that never showed its mode keeps the
     * stored value.
     */
    public void saveModeSetting() {
        if (this.modeInitialized) {
            // Example: a frame with id "attachments" in preview mode stores "true" under
            // "attachments.attachmentMode".
            userSettingService.saveSetting(getFrame().getId() + "." + SETTING_MODE_NAME, String.valueOf(isModePreview()));
        }
    }

    protected void loadModeSettings() {
        String mode = userSettingService.loadSetting(getFrame().getId() + "." + SETTING_MODE_NAME);
        // toBooleanObject also reads values such as "yes" and "on", and gives null for anything it
        // does not recognise.
        Boolean fromSettingMode = BooleanUtils.toBooleanObject(mode);
        // A missing or unreadable setting means the normal table mode.
        this.isPreview = fromSettingMode != null ? fromSettingMode : false;
    }

    public boolean isAttachmentsAutoRefreshEnabled() {
        return attachmentsAutoRefreshEnabled;
    }

    public void setAttachmentsAutoRefreshEnabled(boolean attachmentsAutoRefreshEnabled) {
        this.attachmentsAutoRefreshEnabled = attachmentsAutoRefreshEnabled;
    }

    /**
     * Builds a clickable icon for the main flag in each row. As a Vaadin column generator it and
     * its click listener carry serial version ids.
     */
    protected class MainAttachmentColumnGenerator implements com.vaadin.v7.ui.Table.ColumnGenerator{

        private static final long serialVersionUID = 5635334588140790181L;
        protected Table table;
        protected boolean editable;

        public MainAttachmentColumnGenerator(Table table, boolean editable) {
            this.table = table;
            this.editable = editable;
        }

        @Override
        public Object generateCell(com.vaadin.v7.ui.Table source, Object itemId, Object columnId) {
            // getItemNN fails for an id missing from attachmentsDs, so the table must show items
            // of that datasource.
            final ThesisCardAttachment attachment = attachmentsDs.getItemNN((UUID) itemId);
            com.vaadin.ui.Button button = new com.vaadin.ui.Button("");
            String iconPath = attachment.getMain() ? MAIN_ATTACHMENT_ICON_SELECTED : MAIN_ATTACHMENT_ICON;
            button.setIcon(getBeanLocator().get(IconResolver.class).getIconResource(iconPath)) ;
            button.addStyleName(THESIS_MAIN_ATTACHMENT_ICON_STYLE);
            button.addStyleName("thesis-link");
            button.addStyleName("thesis-without-border");
            // "-1px" asks Vaadin for an undefined width, so the button sizes to its icon.
            button.setWidth("-1px");
            if (editable) {
                button.addStyleName(THESIS_MAIN_ATTACHMENT_ICON_ENABLED_STYLE);
                button.addClickListener(new com.vaadin.ui.Button.ClickListener() {

                    private static final long serialVersionUID = -350271559451047664L;

                    @Override
                    public void buttonClick(com.vaadin.ui.Button.ClickEvent event) {
                        setAttachmentMain(attachment, table);
                    }
                });
            } else {
                // With editing off the button is disabled and no click listener is attached.
                button.setEnabled(false);
            }
            return button;
        }
    }

    protected String getCurrentMessage(String msg) {
        // Uses the runtime class for the lookup, so a subclass's messages take part.
        return messages.getMessage(getClass(), msg);
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Copy actions stay visible in read-only mode; all creating and editing actions are hidden.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;

        for (Action action : attachmentsTable.getActions()) {
            // Both copy ids stay visible: the table's copy action and the one bound to the copy
            // button.
            if (action.getId().equals("actions.Copy") || action.getId().equals("copyAttach"))
                continue;
            action.setVisible(editable);
        }
        for (Action action : createPopup.getActions()) {
            action.setVisible(editable);
        }
        createPopup.setVisible(editable);

        FileUploadField fastUploadButton = getFastUploadButton();
        // The fast upload field follows the same switch.
        fastUploadButton.setVisible(editable);
    }

    public boolean isSignaturesEnabled() {
        return isSignaturesEnabled;
    }

    /**
     * The dialog is offered only when some item in the datasource has versionOf equal to the given
     * attachment and the access data allows it for that item. The main column must also be
     * enabled.
     */
    public boolean isNewVersionMainAttachmentDialogEnabled(Attachment attachment) {
        boolean isNewVersionMainAttachmentDialogEnabled = false;
        // Uses the table's datasource rather than attachmentsDs; the loop stops at the first
        // matching item.
        CollectionDatasource attachmentsDs = attachmentsTable.getDatasource();
        for (Object id : attachmentsDs.getItemIds()) {
            Attachment item = (Attachment) attachmentsDs.getItem(id);
            if (attachment.equals(item.getVersionOf())) {
                if (accessData != null && accessData.isNewVersionMainAttachmentDialogEnabled(item)) {
                    isNewVersionMainAttachmentDialogEnabled = true;
                    break;
                }
            }
        }
        return mainColumnAvailable && accessData != null && isNewVersionMainAttachmentDialogEnabled;
    }

    public void setSignaturesEnabled(boolean isSignaturesEnabled) {
        this.isSignaturesEnabled = isSignaturesEnabled;
    }

    /**
     * Receives attachments chosen in the sub card lookup and adds copies of them to this card.
     */
    protected class AddSubordinateAttachHandler implements Window.Lookup.Handler {
        public AddSubordinateAttachHandler() {
        }

        @Override
        public void handleLookup(Collection items) {
            // The lookup items are copied into a list in the order the lookup gives them.
            List<CardAttachment> buffer = new ArrayList<>(items);
            insertAttachmentsFromTheBuffer(buffer);
        }

        protected void insertAttachmentsFromTheBuffer(List<CardAttachment> buffer) {
            if (buffer != null && buffer.size() > 0) {
                for (CardAttachment attach : buffer) {
                    // Each new attachment copies the file, name, comment and type of the chosen
                    // one.
                    ThesisCardAttachment attachment = (ThesisCardAttachment) attachmentCreator.createObject();
                    attachment.setFile(attach.getFile());
                    attachment.setName(attach.getName());
                    attachment.setComment(attach.getComment());
                    attachment.setAttachType(attach.getAttachType());

                    FileDescriptor fd = attach.getFile();
                    if (fd != null) {
                        UUID fileUid = fd.getId();
                        Object[] ids = attachmentsDs.getItemIds().toArray();
                        boolean find = false;
                        // Skips an attachment whose file is already on the card, comparing file
                        // ids. Each new one is committed and the list reloaded at once.
                        for (int i = 0; i < ids.length && !find; i++) {
                            ThesisCardAttachment obj = attachmentsDs.getItemNN((UUID) ids[i]);
                            find = obj.getFile().getUuid().equals(fileUid);
                        }

                        if (!find) {
                            attachmentsDs.addItem(attachment);
                            attachmentsDs.commit();
                        }
                        // Reloads after every chosen item, whether it was added or skipped.
                        reloadAttachmentsInfo();
                    }
                }
            }
        }
    }

    /**
     * Returns true when the card is still unsaved, so callers stop there. The message uses the
     * accusative form of the entity caption when morphology provides one; otherwise it uses a
     * message keyed by the original meta class name.
     */
    protected boolean checkCardUnsaved(boolean showNotification) {
        Card c = cardDs.getItem();
        if (PersistenceHelper.isNew(c)) {
            if (showNotification) {
                // The accusative caption comes from morphology for the user's locale.
                String cardPart = morphologyTools.getEntityCaption(c.getClass(), userSessionSource.getLocale(), MorphologyCase.ACCUSATIVE);
                Notifications.NotificationBuilder notificationBuilder = notifications.create(Notifications.NotificationType.HUMANIZED);
                if (cardPart != null) {
                    notificationBuilder.withCaption(formatMessage("saveCard", cardPart));
                } else {
                    String metaClassName = getEntityOriginalMetaClassNN(c.getMetaClass()).getName();
                    notificationBuilder.withCaption(getMessage("save" + metaClassName));
                }
                notificationBuilder.show();
            }
            return true;
        }
        return false;
    }

    protected void reloadAttachmentsInfo() {
        // Sessions are loaded first, so the style providers see the new list while the refresh
        // redraws the rows.
        loadExternalDocEditingSessions();
        attachmentsDs.refresh();
    }

    protected boolean isAttachmentExternalDocEditPermitted(@Nullable CardAttachment cardAttachment) {
        if (cardAttachment == null) {
            return false;
        }
        // Online editing needs access, process permission and an editable frame; the attachment
        // itself only has to be present.
        return isEdeAccessible() && isEdeAccessibleByProcess() && editable;
    }

    protected boolean isAttachmentsExternalDocEditPermitted(Collection<ThesisCardAttachment> cardAttachments) {
        // An empty selection is never permitted.
        if (cardAttachments.size() == 0) {
            return false;
        }
        for (ThesisCardAttachment attachment : cardAttachments) {
            if (!isAttachmentExternalDocEditPermitted(attachment)) {
                return false;
            }
        }
        return true;
    }

    protected boolean isAttachmentMSOfficeUpdaterEditPermitted(@Nullable CardAttachment cardAttachment) {
        if (cardAttachment == null) {
            return false;
        }
        // The updater needs only an editable frame.
        return editable;
    }

    protected void initOnlineEditingDisconnectTimer() {
        onlineEditingDisconnectTimer = facets.create(Timer.class);
        onlineEditingDisconnectTimer.setId("onlineEditingDisconnectTimer");
        // Added to this frame as a facet with a fixed id; it is created once per frame.
        addFacet(onlineEditingDisconnectTimer);
        onlineEditingDisconnectTimer.setDelay(ONLINE_EDITING_DISCONNECT_TIMER_DEFAULT_DELAY);
        // Repeats until stopped.
        onlineEditingDisconnectTimer.setRepeating(true);
        onlineEditingDisconnectTimer.addTimerActionListener(event -> {
            onOnlineEditingDisconnectTimerAction(event);
        });
    }

    protected void onOnlineEditingDisconnectTimerAction(Timer.TimerActionEvent event) {
        // Counts down once per tick before anything else, so the attempt number checked below
        // already includes this tick. With the default of 10 attempts, the forced disconnect fires
        // on the ninth tick, when the counter reaches 1.
        onlineEditingDisconnectTimerAttempsCount--;
        if (onlineEditingDisconnectTask != null) {
            // The table selection at each tick decides which sessions are checked and completed.
            Set<ThesisCardAttachment> attachments = attachmentsTable.getSelected();

            Map<ThesisCardAttachment, ExternalDocEditingSession> attachmentWithSession = new HashMap<>();
            boolean openedConnectionsExists = false;

            for (ThesisCardAttachment attachment : attachments) {
                ExternalDocEditingSession externalDocEditingSession
                        = externalDocEditingService.getActiveSession(attachment, "full-info");
                if (externalDocEditingSession != null) {
                    attachmentWithSession.put(attachment, externalDocEditingSession);
                    List<ExternalDocEditingConnection> openedConnections
                            = externalDocEditingService.getOpenedConnections(externalDocEditingSession, "_minimal");
                    if (!CollectionUtils.isEmpty(openedConnections)) {
                        openedConnectionsExists = true;
                        // Forces a disconnect only on the next-to-last attempt. That leaves one
                        // more tick to see the connections closed before the counter hits zero and
                        // the task is cancelled.
                        if (onlineEditingDisconnectTimerAttempsCount == 1) {
                            try {
                                externalDocEditingService.disconnectAllUsers(externalDocEditingSession, true);
                            } catch (Exception e) {
                                // Checked failures are wrapped and rethrown unchecked.
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }

            // Only when no selected attachment still has open connections are the sessions
            // completed and the task finished. Attachments without an active session are simply
            // left out of the map.
            if (!openedConnectionsExists) {
                if (attachmentWithSession.size() > 0) {
                    completeAttachmentsEdeSession(attachmentWithSession);
                }
                // done ends the progress task after the sessions are completed.
                onlineEditingDisconnectTask.done(null);
            } else if (onlineEditingDisconnectTimerAttempsCount <= 0) {
                // Connections were still open when the budget ran out, so the task is cancelled
                // and no session is completed.
                onlineEditingDisconnectTask.canceled();
            }
        } else {
            // With no task attached, the repeating timer would keep firing. It is stopped once the
            // attempt budget is used up.
            if (onlineEditingDisconnectTimerAttempsCount <= 0) {
                onlineEditingDisconnectTimer.stop();
            }
        }
    }


    protected long getOnlineEditingDisconnectTaskTimeout() {
        // Hook for subclasses that need a different timeout.
        return ONLINE_EDITING_DISCONNECT_TASK_DEFAULT_TIMEOUT_SECONDS;
    }

    protected void showOnlineEditingDisconnectProgressWindow(int timerDelay, int timerMaxAttempsCount) {
        if (onlineEditingDisconnectTimer == null) {
            initOnlineEditingDisconnectTimer();
        }
        // Stops any earlier run and resets the attempt counter before the new task is created.
        // Otherwise a tick from the earlier run could act on the new task with a stale count.
        onlineEditingDisconnectTimer.stop();
        onlineEditingDisconnectTimerAttempsCount = timerMaxAttempsCount;
        // The task receives the timeout and the host screen.
        onlineEditingDisconnectTask = new TimerBackgroundTask(getOnlineEditingDisconnectTaskTimeout(), getHostScreen());
        onlineEditingDisconnectTimer.setDelay(timerDelay);
        onlineEditingDisconnectTimer.start();

        onlineEditingDisconnectTask.setTimer(onlineEditingDisconnectTimer);
        // Shows a progress window for the task.
        BackgroundWorkWindow.show(onlineEditingDisconnectTask, true);
    }

    /**
     * Closes this user session's earlier connections before opening a new one, so one login holds
     * at most one connection to the session.
     */
    protected void openExternalDocEditor(ExternalDocEditingSession externalDocEditingSession,
                                         EdeSessionType edeSessionType, boolean byInitiator, boolean readOnly) {
        User curUser = userSessionSource.getUserSession().getUser();
        User curOrSubstUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        // The connections to close are found by this user session's id.
        externalDocEditingService
                .closeAllConnectionsWithUserSession(externalDocEditingSession, userSessionSource.getUserSession().getId());
        // Both the real user and the current or substituted user are recorded on the new
        // connection.
        ExternalDocEditingConnection externalDocEditingConnection = externalDocEditingService.createConnection(externalDocEditingSession, curUser,
                curOrSubstUser, userSessionSource.getUserSession().getId());

        OnlyOfficeConfiguration onlyOfficeConfiguration = onlyOfficeIntegrationTools.createEdeConfiguration(externalDocEditingSession,
                externalDocEditingConnection, edeSessionType, byInitiator, readOnly);
        // Opens in the current tab; closing it reloads sessions and attachments.
        ExternalDocEditingEditor editorWnd =
                screens.create(ExternalDocEditingEditor.class, OpenMode.THIS_TAB);
        editorWnd.setOnlyOfficeConfiguration(onlyOfficeConfiguration);
        editorWnd.addAfterCloseListener(s -> {
            reloadAttachmentsInfo();
        });
        editorWnd.show();
    }

    protected void showNewVersionMainAttachmentDialogIfNeeded(ThesisCardAttachment newVersion, @Nullable Runnable afterAllRun) {
        // The same callback runs whichever way the dialog ends, or when it is skipped.
        showNewVersionMainAttachmentDialogIfNeeded(newVersion, afterAllRun, afterAllRun, afterAllRun);
    }

    protected void showNewVersionMainAttachmentDialogIfNeeded(ThesisCardAttachment newVersion,
                                                              @Nullable Runnable afterDialogYesRun,
                                                              @Nullable Runnable afterDialogNoRun,
                                                              @Nullable Runnable afterDialogSkipRun) {
        // Without the dialog, the skip callback runs at once.
        if (isNewVersionMainAttachmentDialogEnabled(newVersion)) {
            attachmentActionsTools.showMainAttachmentOptionsDialog(
                    new AttachmentActionsTools.NewMainVersionDialogAction(DialogAction.Type.YES, newVersion, attachmentsTable, attachmentsDs) {
                        {
                            // Marks YES as the primary action.
                            primary = true;
                        }

                        @Override
                        public void afterDialogClose() {
                            if (afterDialogYesRun != null) {
                                afterDialogYesRun.run();
                            }
                        }
                    },
                    new AttachmentActionsTools.NewMainVersionDialogAction(DialogAction.Type.NO, newVersion, attachmentsTable, attachmentsDs) {
                        @Override
                        public void afterDialogClose() {
                            if (afterDialogNoRun != null) {
                                afterDialogNoRun.run();
                            }
                        }
                    }
            );
        } else if (afterDialogSkipRun != null) {
            afterDialogSkipRun.run();
        }
    }

    protected List<AssignmentInfo> getActualAssignmentInfos() {
        Card card = getItem();
        List<AssignmentInfo> assignmentInfos = new ArrayList<>();
        // Assignments come from whichever card runs the process; with no process the list is
        // empty.
        if (isCardProcActive) {
            assignmentInfos.addAll(wfService.getAssignmentInfos(getItem()));
        } else if (isCardPackageDocProcActive) {
            assignmentInfos.addAll(wfService.getAssignmentInfos(((Doc) card).getPackageDoc()));
        }
        return assignmentInfos;
    }

    protected boolean isCardOrPackageDocOnProcess() {
        return isCardProcActive || isCardPackageDocProcActive;
    }

    @Nullable
    protected String getCardOrPackageDocProcCode() {
        // Same priority as initProcInfo: the card's own process first.
        if (isCardProcActive) {
            return cardActiveProcCode;
        } else if (isCardPackageDocProcActive) {
            return cardPackageDocActiveProcCode;
        }
        return null;
    }

    protected boolean isOnlineEditingUsedOnProcess() {
        return onlineEditingEnabledByProc;
    }

    /**
     * Read-only applies on a process to users without a current assignment; administrators are
     * never read-only.
     */
    protected boolean isReadOnlyEdeEditorAccess() {
        UserSession curUserSession = userSessionSource.getUserSession();
        if (userSessionTools.isSessionUserAdministrator(curUserSession)) {
            return false;
        }

        return isCardOrPackageDocOnProcess() && getActualAssignmentInfos().isEmpty();
    }

    protected void refreshTableActionsState(Table table) {
        // Each action rechecks its own state against the current selection.
        for (Action action : table.getActions()) {
            action.refreshState();
        }
    }

    protected void completeAttachmentsEdeSession(Map<ThesisCardAttachment, ExternalDocEditingSession> attachmentWithSession) {
        // The real user and the current or substituted user are both passed to the cancel and
        // complete calls.
        UserSession curUserSession = userSessionSource.getUserSession();
        User curUser = curUserSession.getUser();
        User curOrSubstUser = curUserSession.getCurrentOrSubstitutedUser();

        List<ThesisCardAttachment> newAttachments = new ArrayList<>();
        // Reloads sessions and attachments first, so the last-or-main check below sees the current
        // version tree and not the one shown when the dialog opened.
        reloadAttachmentsInfo();
        // Example: two sessions, one holding only its initial revision and one with edits, give
        // one cancelled session and one new version.
        for (ThesisCardAttachment attachment : attachmentWithSession.keySet()) {
            ExternalDocEditingSession externalDocEditingSession = attachmentWithSession.get(attachment);

            // A session whose revision is still the initial one holds no edits. It is cancelled
            // instead of completed, and no new version is made.
            if (BooleanUtils.isTrue(externalDocEditingSession.getExternalDocEditingFileRevision().getInitial())) {
                externalDocEditingService.cancelSession(externalDocEditingSession, curUser, curOrSubstUser);
                continue;
            }

            // A new version is added only when the edited attachment is still the last or main
            // version. The session is completed either way.
            if (cardAttachmentTools.isLastOrMainVersion(attachmentsDs.getItems(), attachment)) {
                ThesisCardAttachment newAttachment = (ThesisCardAttachment) attachmentCreator.createObject();
                // The new version copies name, comment, type and sign flag from the edited
                // attachment, and takes the file of the session's revision.
                newAttachment.setName(attachment.getName());
                newAttachment.setComment(attachment.getComment());
                newAttachment.setAttachType(attachment.getAttachType());
                newAttachment.setFile(externalDocEditingSession.getExternalDocEditingFileRevision().getFile());
                newAttachment.setSign(attachment.getSign());

                ThesisCardAttachment baseVersionAttachment = attachmentsDs.getItem(attachment.getId());
                // The base version is marked main only outside a process, or under the process
                // with code "DocumentPreparation".
                if (BooleanUtils.isNotTrue(baseVersionAttachment.getMain()) && (!isCardOrPackageDocOnProcess()
                        || "DocumentPreparation".equals(getCardOrPackageDocProcCode()))) {
                    baseVersionAttachment.setMain(true);
                }

                // The new version is attached under the root of the version chain: the base
                // attachment itself, or its versionOf when it has one.
                Attachment lastVersionAttachment = baseVersionAttachment;
                if (lastVersionAttachment.getVersionOf() != null) {
                    lastVersionAttachment = lastVersionAttachment.getVersionOf();
                }

                // Links the new version into the chain under lastVersionAttachment.
                attachmentActionTools.updateAttachmentVersions(attachmentsDs, newAttachment, lastVersionAttachment);

                attachmentsDs.addItem(newAttachment);
                newAttachments.add(newAttachment);

                // The selection moves to each new version in turn, so the last one processed stays
                // selected.
                attachmentsTable.setSelected((Entity) newAttachment);
            }

            // Completed whether or not a version was added.
            externalDocEditingService.completeSession(externalDocEditingSession, curUser, curOrSubstUser);
        }
        loadExternalDocEditingSessions();

        // Example: one session with one new version outside a process asks yes or no. Two new
        // versions open the multi-select dialog with both preselected, as does one new version
        // coming from two sessions.
        if (newAttachments.size() > 0) {
            // Under any other process the new versions are committed at once, with no question
            // about which one becomes main.
            if (isCardOrPackageDocOnProcess() && !"DocumentPreparation".equals(getCardOrPackageDocProcCode())) {
                attachmentsDs.commit();
                attachmentsDs.refresh();
            } else if (newAttachments.size() <= 1 && attachmentWithSession.size() <= 1) {
                // Both counts are one here, since newAttachments is not empty: a single session
                // produced a single version.
                dialogs.createOptionDialog()
                        .withCaption(messages.getMessage(ThesisCardAttachmentsFrame.class, "dialogConfirmation.titleCaption"))
                        .withMessage(getMessage("makeNewAttachmentVersionMainConfirmation"))
                        .withActions(
                                new NewMainVersionDialogActionEx(DialogAction.Type.YES, newAttachments.get(0), attachmentsTable, attachmentsDs) {
                                    {
                                        primary = true;
                                    }

                                    @Override
                                    public void afterDialogClose() {
                                        attachmentsDs.commit();
                                        attachmentsDs.refresh();
                                    }
                                },
                                new DialogAction(DialogAction.Type.NO) {
                                    @Override
                                    public void actionPerform(Component component) {
                                        // For NO the base action runs first, then the new version
                                        // is saved without changing which version is main.
                                        super.actionPerform(component);
                                        attachmentsDs.commit();
                                        attachmentsDs.refresh();
                                    }
                                }
                        )
                        .show();
            } else {
                NewAttachmentsMainPropertyDialog newAttachmentsMainPropertyDlg = createNewAttachmentsMainPropertyDialog(newAttachments);
                newAttachmentsMainPropertyDlg.show();
            }
        }

        // Recomputes the table actions, since the sessions and versions have changed.
        refreshTableActionsState(attachmentsTable);
    }

    protected NewAttachmentsMainPropertyDialog createNewAttachmentsMainPropertyDialog(Collection<ThesisCardAttachment> attachments) {
        NewAttachmentsMainPropertyDialog attachmentsMainPropertyDlg =
                screens.create(NewAttachmentsMainPropertyDialog.class, OpenMode.DIALOG);
        // Every new version starts selected, and the dialog cannot be cancelled.
        attachmentsMainPropertyDlg.setAttachments(new HashSet<>(attachments));
        attachmentsMainPropertyDlg.setDefaultSelectedAttachments(new HashSet<>(attachments));
        attachmentsMainPropertyDlg.setCancelButtonVisible(false);
        attachmentsMainPropertyDlg.addAfterCloseListener(e -> {
            // Only a commit outcome applies the choice.
            if (e.closedWith(StandardOutcome.COMMIT)) {
                onCommitNewAttachmentsMainPropertyDialog((NewAttachmentsMainPropertyDialog) e.getScreen());
            }
        });

        return attachmentsMainPropertyDlg;
    }

    protected void onCommitNewAttachmentsMainPropertyDialog(NewAttachmentsMainPropertyDialog attachmentsMainPropertyDlg) {
        Set<ThesisCardAttachment> selectedAttachments = attachmentsMainPropertyDlg.getSelectedAttachments();
        for (ThesisCardAttachment attachment : selectedAttachments) {
            if (attachmentsDs instanceof ThesisAttachmentsDataSource) {
                TreeTable table = (TreeTable) attachmentsTable;
                // The expanded state is read before setMainAttachment changes the tree.
                boolean expanded = table.isExpanded(((ThesisAttachmentsDataSource) attachmentsDs)
                        .getParentAttachmentId(attachment));
                ThesisAttachmentsDataSource<ThesisCardAttachment> tAttachDs = (ThesisAttachmentsDataSource) attachmentsDs;
                tAttachDs.setMainAttachment(attachment.getId());

                // As in the yes action, a new card's item is updated by hand, and everything is
                // committed once at the end.
                if (PersistenceHelper.isNew(attachment.getCard())) {
                    attachmentsDs.updateItem(attachment);
                }
                if (expanded) {
                    table.expand(attachment.getId());
                } else {
                    table.collapse(attachment.getId());
                }
            }
        }
        // One commit and one refresh cover every choice.
        attachmentsDs.commit();
        attachmentsDs.refresh();
    }

    /**
     * The card is committed first, so the file opened in the desktop editor belongs to saved data.
     * It downloads under the attachment id plus extension, presumably so the updater can match it
     * back.
     */
    protected void msOfficeUpdaterEditExecute(ThesisCardAttachment attachment) {
        // An unsaved card only shows a notification.
        if (checkCardUnsaved(true)) {
            return;
        }
        FrameOwner frameOwner = getFrame().getFrameOwner();
        // Only an editor host is committed. If the commit fails or the host is not an editor,
        // nothing is downloaded.
        if (frameOwner instanceof Window.Editor && ((Window.Editor) frameOwner).commit()) {
            ExportFormat format = ExportFormat.getByExtension(attachment.getFile().getExtension());
            // Example: an attachment with id "<uuid>" and extension "docx" downloads as
            // "<uuid>.docx".
            AppBeans.get(ExportDisplay.class).show(new FileDataProvider(attachment.getFile()),
                    String.format("%s.%s", attachment.getId().toString(), attachment.getFile().getExtension()), format);
        }
    }

    /**
     * Reloads the session from the service because the cached list may be stale. A missing session
     * means it has already ended. For the initiator, joining turns into an offer to resume.
     */
    protected void edeSessionJoinExecute(ThesisCardAttachment attachment) {
        User curOrSubstUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        // The "full-info" view supplies the initiator and the session type read below.
        ExternalDocEditingSession externalDocEditingSession = externalDocEditingService.getActiveSession(attachment, "full-info");
        if (externalDocEditingSession == null) {
            dialogs.createMessageDialog()
                    .withCaption(messages.getMessage(ThesisCardAttachmentsFrame.class, "dialogInformation.titleCaption"))
                    .withMessage(getMessage("edeSessionIsCompletedInformation"))
                    .show();
            reloadAttachmentsInfo();
        } else {
            ExternalDocEditingSession finalExternalDocEditingSession = externalDocEditingSession;
            // A user who is not the session's initiator joins it, unless the session is
            // individual.
            if (!curOrSubstUser.equals(externalDocEditingSession.getSubstitutedInitiator())) {
                if (EdeSessionType.INDIVIDUAL.equals(externalDocEditingSession.getSessionType())) {
                    dialogs.createMessageDialog()
                            .withCaption(messages.getMessage(ThesisCardAttachmentsFrame.class, "dialogInformation.titleCaption"))
                            .withMessage(formatMessage("edeSessionIsIndividualInformation",
                                    getSubstitutedUserCaption(externalDocEditingSession.getInitiator())))
                            .show();
                    reloadAttachmentsInfo();
                } else {
                    boolean readOnlyEditor = isReadOnlyEdeEditorAccess();
                    boolean byInitiatorAccess = isCurrentUserHasInitiatorAccess(externalDocEditingSession);
                    openExternalDocEditor(externalDocEditingSession, externalDocEditingSession.getSessionType(),
                            byInitiatorAccess, readOnlyEditor);
                }
            } else {
                // The initiator is offered to resume instead of joining.
                dialogs.createOptionDialog()
                        .withCaption(messages.getMessage(ThesisCardAttachmentsFrame.class, "dialogConfirmation.titleCaption"))
                        .withMessage(formatMessage("edeSessionIsCompletedAndResumeConfirmation",
                                getSubstitutedUserCaption(externalDocEditingSession.getInitiator())))
                        .withActions(
                                new DialogAction(DialogAction.Type.YES, Action.Status.PRIMARY)
                                        .withHandler(e -> {
                                            boolean readOnlyEditor = isReadOnlyEdeEditorAccess();
                                            boolean byInitiatorAccess = isCurrentUserHasInitiatorAccess(finalExternalDocEditingSession);
                                            openExternalDocEditor(finalExternalDocEditingSession, finalExternalDocEditingSession.getSessionType(),
                                                    byInitiatorAccess, readOnlyEditor);
                                        }),
                                new DialogAction(DialogAction.Type.NO)
                                        .withHandler(e -> reloadAttachmentsInfo())
                        )
                        .show();
            }
            // Runs right after the dialog is shown, not after it is answered.
            loadExternalDocEditingSessions();
        }
    }

    /**
     * If the session found now belongs to another user, this user's earlier session has ended.
     * They are offered to join the new one, unless it is INDIVIDUAL.
     */
    protected void edeSessionResumeExecute(ThesisCardAttachment attachment) {
        User curOrSubstUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        ExternalDocEditingSession externalDocEditingSession = externalDocEditingService.getActiveSession(attachment, "full-info");
        if (externalDocEditingSession == null) {
            dialogs.createMessageDialog()
                    .withCaption(messages.getMessage(ThesisCardAttachmentsFrame.class, "dialogInformation.titleCaption"))
                    .withMessage(getMessage("edeSessionIsCompletedInformation"))
                    .show();
            reloadAttachmentsInfo();
        } else {
            ExternalDocEditingSession finalExternalDocEditingSession = externalDocEditingSession;
            // The current session's initiator resumes it at once, with no dialog.
            if (curOrSubstUser.equals(externalDocEditingSession.getSubstitutedInitiator())) {
                boolean readOnlyEditor = isReadOnlyEdeEditorAccess();
                boolean byInitiatorAccess = isCurrentUserHasInitiatorAccess(externalDocEditingSession);
                openExternalDocEditor(externalDocEditingSession, externalDocEditingSession.getSessionType(),
                        byInitiatorAccess, readOnlyEditor);
            } else if (EdeSessionType.INDIVIDUAL.equals(externalDocEditingSession.getSessionType())) {
                dialogs.createMessageDialog()
                        .withCaption(messages.getMessage(ThesisCardAttachmentsFrame.class, "dialogInformation.titleCaption"))
                        .withMessage(formatMessage("edeSessionIsCompletedAndNewIsIndividualInformation",
                                getSubstitutedUserCaption(externalDocEditingSession.getInitiator())))
                        .show();
                reloadAttachmentsInfo();
            } else {
                dialogs.createOptionDialog()
                        .withCaption(messages.getMessage(ThesisCardAttachmentsFrame.class, "dialogConfirmation.titleCaption"))
                        .withMessage(formatMessage("edeSessionIsCompletedAndJoinToNewConfirmation",
                                getSubstitutedUserCaption(externalDocEditingSession.getInitiator())))
                        .withActions(
                                new DialogAction(DialogAction.Type.YES, Action.Status.PRIMARY)
                                        .withHandler(e -> {
                                            boolean readOnlyEditor = isReadOnlyEdeEditorAccess();
                                            boolean byInitiatorAccess = isCurrentUserHasInitiatorAccess(finalExternalDocEditingSession);
                                            openExternalDocEditor(finalExternalDocEditingSession, finalExternalDocEditingSession.getSessionType(),
                                                    byInitiatorAccess, readOnlyEditor);
                                        }),
                                new DialogAction(DialogAction.Type.NO)
                                        .withHandler(e -> reloadAttachmentsInfo())
                        )
                        .show();
            }
            loadExternalDocEditingSessions();
        }
    }

    /**
     * Reloads the chain from the server and refuses when the attachment was deleted or is no
     * longer the last or main version, so a session never starts on an old version.
     */
    protected void edeSessionCreateExecute(ThesisCardAttachment attachment, EdeSessionType edeSessionType) {
        if (checkCardUnsaved(true)) {
            return;
        }

        // Reloaded from the server with the "attach-edit" view rather than taken from the table.
        ThesisCardAttachment reloadedLastOrMainAttachment =
                (ThesisCardAttachment) cardAttachmentTools.getLastOrMainVersion(attachment, "attach-edit");
        if (reloadedLastOrMainAttachment == null) {
            dialogs.createMessageDialog()
                    .withCaption(messages.getMessage(ThesisCardAttachmentsFrame.class, "dialogInformation.titleCaption"))
                    .withMessage(getMessage("attachmentIsRemovedInformation"))
                    .show();
            reloadAttachmentsInfo();
            return;
        } else if (!reloadedLastOrMainAttachment.equals(attachment)) {
            // The message names the case: a main version elsewhere in the chain, or only a later
            // last version.
            dialogs.createMessageDialog()
                    .withCaption(messages.getMessage(ThesisCardAttachmentsFrame.class, "dialogInformation.titleCaption"))
                    .withMessage(
                            getMessage(BooleanUtils.isTrue(reloadedLastOrMainAttachment.getMain()) ?
                                    "attachmentIsNotMainVersionInformation" :
                                    "attachmentIsNotMainOrLastVersionInformation")
                    )
                    .show();
            reloadAttachmentsInfo();
            return;
        }

        User curUser = userSessionSource.getUserSession().getUser();
        User curOrSubstUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        // Asked again right before creating, since the cached list may be stale.
        ExternalDocEditingSession externalDocEditingSession = externalDocEditingService.getActiveSession(attachment, "full-info");
        // Another session may have started since the list was loaded. In that case the user is
        // offered that session instead of a duplicate being created.
        if (externalDocEditingSession != null) {
            ExternalDocEditingSession finalExternalDocEditingSession = externalDocEditingSession;
            if (curOrSubstUser.equals(externalDocEditingSession.getSubstitutedInitiator())) {
                dialogs.createOptionDialog()
                        .withCaption(messages.getMessage(ThesisCardAttachmentsFrame.class, "dialogConfirmation.titleCaption"))
                        .withMessage(getMessage("edeSessionExistsAndResumeConfirmation"))
                        .withActions(
                                new DialogAction(DialogAction.Type.YES, Action.Status.PRIMARY)
                                        .withHandler(e -> {
                                            boolean readOnlyEditor = isReadOnlyEdeEditorAccess();
                                            boolean byInitiatorAccess = isCurrentUserHasInitiatorAccess(finalExternalDocEditingSession);
                                            openExternalDocEditor(finalExternalDocEditingSession,
                                                    finalExternalDocEditingSession.getSessionType(), byInitiatorAccess, readOnlyEditor);
                                        }),
                                new DialogAction(DialogAction.Type.NO)
                        )
                        .show();
                // Runs right after the dialog is shown, not after it is answered.
                reloadAttachmentsInfo();
            } else if (EdeSessionType.INDIVIDUAL.equals(externalDocEditingSession.getSessionType())) {
                dialogs.createMessageDialog()
                        .withCaption(messages.getMessage(ThesisCardAttachmentsFrame.class, "dialogInformation.titleCaption"))
                        .withMessage(formatMessage("edeSessionExistsAndIsIndividualInformation",
                                getSubstitutedUserCaption(externalDocEditingSession.getInitiator())))
                        .show();
                reloadAttachmentsInfo();
            } else {
                dialogs.createOptionDialog()
                        .withCaption(messages.getMessage(ThesisCardAttachmentsFrame.class, "dialogConfirmation.titleCaption"))
                        .withMessage(formatMessage("edeSessionExistsAndJoinConfirmation",
                                getSubstitutedUserCaption(externalDocEditingSession.getInitiator())))
                        .withActions(
                                new DialogAction(DialogAction.Type.YES, Action.Status.PRIMARY)
                                        .withHandler(e -> {
                                            boolean readOnlyEditor = isReadOnlyEdeEditorAccess();
                                            boolean byInitiatorAccess = isCurrentUserHasInitiatorAccess(finalExternalDocEditingSession);
                                            openExternalDocEditor(finalExternalDocEditingSession,
                                                    finalExternalDocEditingSession.getSessionType(), byInitiatorAccess, readOnlyEditor);
                                        }),
                                new DialogAction(DialogAction.Type.NO)
                                        .withHandler(e -> reloadAttachmentsInfo())
                        )
                        .show();
            }
            loadExternalDocEditingSessions();
        } else {
            // The new session has the requested type, and the editor opens with the type read back
            // from the session.
            externalDocEditingSession = externalDocEditingService.createNewSession(
                    attachment, curUser, curOrSubstUser, edeSessionType);
            boolean readOnlyEditor = isReadOnlyEdeEditorAccess();
            boolean byInitiatorAccess = isCurrentUserHasInitiatorAccess(externalDocEditingSession);
            openExternalDocEditor(externalDocEditingSession, externalDocEditingSession.getSessionType(),
                    byInitiatorAccess, readOnlyEditor);
        }
    }

    protected String getSubstitutedUserCaption(User user) {
        return onlyOfficeIntegrationTools.getSubstitutedUserCaption(user);
    }

    /**
     * Builds a legal document archive for the card and downloads it, or shows a warning.
     */
    protected class LegalDocDocumentZipAction extends AbstractAction {
        protected Card card;
        /**
         * Two-digit year pattern for the archive name, separate from the frame's own formatter.
         */
        protected SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");

        protected LegalDocDocumentZipAction(Card card) {
            super("legalDocDocumentZip");
            this.card = card;
        }

        @Override
        public void actionPerform(Component component) {
            try {
                byte[] documentZip = legalDocIntegrationService.createDocumentZip(card);
                // An empty or failed archive falls through to the warning.
                if (documentZip != null && documentZip.length != 0) {
                    ExportDataProvider exportDataProvider = new ByteArrayDataProvider(documentZip);
                    // The archive downloads as "<name>.zip".
                    AppBeans.get(ExportDisplay.class).show(exportDataProvider, getZipName(card) + ".zip", ExportFormat.ZIP);
                    return;
                }
            } catch (Exception e) {
                // falls back to the warning below
            }

            showNotification(getMessage("legalDocDocumentZipWarning"), Frame.NotificationType.WARNING);
        }

        protected String getZipName(Card card) {
            if (card instanceof Doc) {
                String outcomeNo = ((Doc) card).getOutcomeNo();
                Date outcomeDate = ((Doc) card).getOutcomeDate();
                // The number, date and kind name are used only when both number and date are set;
                // otherwise the card description is the file name.
                if (StringUtils.isNotBlank(outcomeNo) && outcomeDate != null) {
                    // The message gets the kind name, the outcome number and the formatted outcome
                    // date, in that order.
                    return messages.formatMessage(getClass(), "legalDocDocumentZipName", ((Doc) card).getDocKind().getName(),
                            outcomeNo, dateFormat.format(outcomeDate));
                }
            }
            // Example: a document missing its outcome date, or any card that is not a document, is
            // named after its description.
            return card.getDescription();
        }
    }

    /**
     * New version action that asks about the main flag before committing, and follows the frame's
     * editable flag.
     */
    protected class TsNewVersionAction extends NewVersionAction {
        public TsNewVersionAction(ListComponent owner, WindowManager.OpenType openType, String id) { super(owner, openType, id); }

        public Map<String, Object> getInitialValues() {
            // New versions start on the family's top card with a new, empty file descriptor.
            Map<String, Object> initialValues = new HashMap<>();
            initialValues.put("card", cardDs.getItem().getFamilyTop());
            initialValues.put("file", metadata.create(FileDescriptor.class));
            return initialValues;
        }

        @Override
        protected void commitNewVersion(Attachment newVersion) {
            // The commit waits until the main-version dialog is answered or skipped; all three
            // paths then commit.
            showNewVersionMainAttachmentDialogIfNeeded((ThesisCardAttachment) newVersion,
                    () -> doCommitNewVersion(newVersion));
        }

        protected void doCommitNewVersion(Attachment newVersion) {
            super.commitNewVersion(newVersion);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled && ThesisCardAttachmentsFrame.this.isEditable());
        }

        @Override
        public boolean isEnabled() {
            return super.isEnabled() && ThesisCardAttachmentsFrame.this.isEditable();
        }
    }

    /**
     * Static, so it holds its own table and datasource instead of reaching into the frame.
     */
    public static class NewMainVersionDialogActionEx extends DialogAction {
        protected ThesisCardAttachment attachment;
        protected CollectionDatasource attachDs;
        protected Table attachmentsTable;

        public NewMainVersionDialogActionEx(DialogAction.Type type, ThesisCardAttachment attachment,
                                            Table attachmentsTable, CollectionDatasource attachDs) {
            super(type);
            this.attachment = attachment;
            this.attachDs = attachDs;
            this.attachmentsTable = attachmentsTable;
        }

        @Override
        public void actionPerform(Component component) {
            // Makes the attachment main only for the tree datasource, keeping the expand state of
            // its row. An unsaved card needs an explicit item update for the change to show.
            if (attachDs instanceof ThesisAttachmentsDataSource) {
                TreeTable table = (TreeTable) attachmentsTable;
                boolean expanded = table.isExpanded(((ThesisAttachmentsDataSource) attachDs)
                        .getParentAttachmentId(attachment));
                ThesisAttachmentsDataSource<ThesisCardAttachment> tAttachDs = (ThesisAttachmentsDataSource) attachDs;
                tAttachDs.setMainAttachment(attachment.getId());

                if (PersistenceHelper.isNew(attachment.getCard())) {
                    attachDs.updateItem(attachment);
                }
                if (expanded) {
                    table.expand(attachment.getId());
                } else {
                    table.collapse(attachment.getId());
                }
            }

            // Runs for every datasource type, after any change to the main flag.
            afterDialogClose();
        }

        /**
         * Hook for subclasses of this action; empty by default.
         */
        public void afterDialogClose() {};
    }

    /**
     * EditAttachFileAction has a switch case for each of these four values.
     */
    protected enum EditAttachOption {
        EDE_SESSION_CREATE,
        EDE_SESSION_RESUME,
        EDE_SESSION_JOIN,
        MS_OFFICE_UPDATER_EDIT
    }

    /**
     * Popup item that starts an online session of one fixed type for the single selected
     * attachment.
     */
    protected class CreateExternalDocEditingAction extends BaseAction {

        protected Table table;
        protected EdeSessionType edeSessionType;

        protected CreateExternalDocEditingAction(String id, Table table, EdeSessionType edeSessionType) {
            super(id);
            this.table = table;
            this.edeSessionType = edeSessionType;
        }

        /**
         * Without an id, the action creates a review session.
         */
        protected CreateExternalDocEditingAction(Table table) {
            super("createEdeSession");
            this.table = table;
            this.edeSessionType = EdeSessionType.REVIEW;
        }

        @Override
        public void actionPerform(Component component) {
            // Closes the popup first, so it does not stay open over the dialogs that may follow.
            editAttachFilePopup.setPopupVisible(false);

            if (checkCardUnsaved(true)) {
                return;
            }

            ThesisCardAttachment attachment = (ThesisCardAttachment) table.getSingleSelected();
            if (attachment != null && validateAttachment(attachment)) {
                edeSessionCreateExecute(attachment, edeSessionType);
            }
        }

        @Nullable
        protected String getDefaultCaption() {
            return getMessage(id);
        }

        protected boolean validateAttachment(ThesisCardAttachment cardAttachment) {
            // Example: outside a process a read-only or individual item never validates, because
            // only collaborate and review are allowed there.
            if (!getSupportedEdeSessionTypesByPermissions().contains(edeSessionType)) {
                return false;
            }
            List<EditAttachOption> editAttachOptions = getEditAttachApplicableOptions(cardAttachment);
            return cardAttachment.getFile() != null &&
                    thesisConfig.getAttachEditUseEde() &&
                    editAttachOptions.contains(EditAttachOption.EDE_SESSION_CREATE);
        }

        @Override
        protected boolean isPermitted() {
            ThesisCardAttachment attachment = (ThesisCardAttachment) table.getSingleSelected();
            return isAttachmentExternalDocEditPermitted(attachment);
        }

        @Override
        protected boolean isApplicable() {
            if (table.getSelected().size() == 1 && isOnlineEditingControlsVisible()) {
                ThesisCardAttachment attachment = (ThesisCardAttachment) table.getSingleSelected();
                return attachment != null && validateAttachment(attachment);
            }
            return false;
        }

        @Override
        public void refreshState() {
            super.refreshState();
            // Hidden rather than disabled when it is not permitted or not applicable.
            setVisibleInternal(isVisible() && isPermitted() && isApplicable());
        }
    }

    /**
     * Popup item that downloads the attachment for the desktop updater.
     */
    protected class OpenMSOfficeAction extends BaseAction {

        protected Table table;

        /**
         * Public constructor for subclasses that need their own id.
         */
        public OpenMSOfficeAction(String id, Table table) {
            super(id);
            this.table = table;
        }

        protected OpenMSOfficeAction(Table table) {
            super("openMSOfficeAction");
            this.table = table;
        }

        @Override
        public void actionPerform(Component component) {
            ThesisCardAttachment attachment = (ThesisCardAttachment) table.getSingleSelected();
            if (attachment != null && validateAttachment(attachment)) {
                msOfficeUpdaterEditExecute(attachment);
            }
        }

        @Nullable
        protected String getDefaultCaption() {
            return getMessage("offlineEdit");
        }

        protected boolean validateAttachment(ThesisCardAttachment cardAttachment) {
            List<EditAttachOption> editAttachOptions = getEditAttachApplicableOptions(cardAttachment);
            return cardAttachment.getFile() != null &&
                    thesisConfig.getAttachEditUseMsOfficeUpdater() &&
                    editAttachOptions.contains(EditAttachOption.MS_OFFICE_UPDATER_EDIT);
        }

        @Override
        protected boolean isPermitted() {
            ThesisCardAttachment attachment = (ThesisCardAttachment) table.getSingleSelected();
            // Also asks isOpenInMsOfficeActionNeeded, which allows every attachment in this class.
            return isAttachmentMSOfficeUpdaterEditPermitted(attachment) && isOpenInMsOfficeActionNeeded(attachment);
        }

        @Override
        protected boolean isApplicable() {
            if (table.getSelected().size() != 1) {
                return false;
            }
            ThesisCardAttachment attachment = (ThesisCardAttachment) table.getSingleSelected();
            return attachment != null && validateAttachment(attachment);
        }

        @Override
        public void refreshState() {
            super.refreshState();
            // Disabled rather than hidden, so the item stays listed in the popup.
            setEnabledInternal(isVisible() && isPermitted() && isApplicable());
        }
    }

    /**
     * Popup item that resumes or joins the session already open on the attachment.
     */
    protected class ResumeOrJoinToExternalDocEditingAction extends BaseAction {
        protected Table table;

        protected ResumeOrJoinToExternalDocEditingAction(Table table) {
            super("resumeOrJoinEdeSession");
            this.table = table;
        }

        @Override
        public void actionPerform(Component component) {
            editAttachFilePopup.setPopupVisible(false);
            ThesisCardAttachment attachment = (ThesisCardAttachment) table.getSingleSelected();
            if (attachment != null && validateAttachment(attachment)) {
                List<EditAttachOption> editAttachOptions = getEditAttachApplicableOptions(attachment);
                // Resume and join exclude each other in getEditAttachApplicableOptions, so at most
                // one branch runs.
                if (editAttachOptions.contains(EditAttachOption.EDE_SESSION_RESUME)) {
                    edeSessionResumeExecute(attachment);
                } else if (editAttachOptions.contains(EditAttachOption.EDE_SESSION_JOIN)) {
                    edeSessionJoinExecute(attachment);
                }
            }
        }

        @Nullable
        protected String getDefaultCaption() {
            return getMessage(id);
        }

        protected boolean validateAttachment(ThesisCardAttachment cardAttachment) {
            List<EditAttachOption> editAttachOptions = getEditAttachApplicableOptions(cardAttachment);
            return cardAttachment.getFile() != null &&
                    thesisConfig.getAttachEditUseEde() &&
                    CollectionUtils.containsAny(editAttachOptions,
                            EditAttachOption.EDE_SESSION_JOIN, EditAttachOption.EDE_SESSION_RESUME);
        }

        @Override
        protected boolean isPermitted() {
            ThesisCardAttachment attachment = (ThesisCardAttachment) table.getSingleSelected();
            return isAttachmentExternalDocEditPermitted(attachment);
        }

        @Override
        protected boolean isApplicable() {
            if (table.getSelected().size() == 1 && isOnlineEditingControlsVisible()) {
                ThesisCardAttachment attachment = (ThesisCardAttachment) table.getSingleSelected();
                return attachment != null && validateAttachment(attachment);
            }
            return false;
        }

        @Override
        public void refreshState() {
            super.refreshState();
            setVisibleInternal(isVisible() && isPermitted() && isApplicable());
        }
    }

    /**
     * Plain edit button's action: runs the single applicable option without asking.
     */
    protected class EditAttachFileAction extends BaseAction {

        protected Table table;

        protected EditAttachFileAction(Table table) {
            super("editAttachFile");
            this.table = table;
        }

        @Nullable
        protected String getDefaultCaption() {
            // Returns no caption.
            return null;
        }

        @Override
        public void actionPerform(Component component) {
            editAttachFilePopup.setPopupVisible(false);
            ThesisCardAttachment attachment = (ThesisCardAttachment) table.getSingleSelected();
            if (attachment != null && validateAttachment(attachment)) {
                // validateAttachment has already ensured exactly one applicable option, so get(0)
                // is safe here.
                List<EditAttachOption> editAttachOptions = getEditAttachApplicableOptions(attachment);
                EditAttachOption editAttachOption = editAttachOptions.get(0);
                switch (editAttachOption) {
                    case MS_OFFICE_UPDATER_EDIT:
                        msOfficeUpdaterEditExecute(attachment);
                        break;
                    case EDE_SESSION_JOIN:
                        edeSessionJoinExecute(attachment);
                        break;
                    case EDE_SESSION_RESUME:
                        edeSessionResumeExecute(attachment);
                        break;
                    case EDE_SESSION_CREATE:
                        // Taking the first allowed type is unambiguous only because
                        // validateAttachment requires exactly one supported type for the create
                        // option.
                        EdeSessionType edeSessionType = getSupportedEdeSessionTypesByPermissions().iterator().next();
                        edeSessionCreateExecute(attachment, edeSessionType);
                        break;
                }
            }
        }

        @Override
        protected boolean isPermitted() {
            ThesisCardAttachment attachment = (ThesisCardAttachment) table.getSingleSelected();
            List<EditAttachOption> editAttachOptions = getEditAttachApplicableOptions(attachment);
            // The option decides which permission applies: updater editing needs only an editable
            // frame, while online editing also needs integration, license and process access.
            return editAttachOptions.size() == 1 &&
                    ((editAttachOptions.get(0).equals(EditAttachOption.MS_OFFICE_UPDATER_EDIT) &&
                            isAttachmentMSOfficeUpdaterEditPermitted(attachment)) ||
                            (!editAttachOptions.get(0).equals(EditAttachOption.MS_OFFICE_UPDATER_EDIT) &&
                                    isAttachmentExternalDocEditPermitted(attachment)));
        }

        protected boolean validateAttachment(ThesisCardAttachment cardAttachment) {
            List<EditAttachOption> editAttachOptions = getEditAttachApplicableOptions(cardAttachment);
            // Example: with both the updater and online editing switched on in the configuration,
            // this check fails, so the popup is used instead of the plain button.
            return cardAttachment.getFile() != null &&
                    (thesisConfig.getAttachEditUseMsOfficeUpdater() != true || thesisConfig.getAttachEditUseEde() != true) &&
                    editAttachOptions.size() == 1 &&
                    (!editAttachOptions.get(0).equals(EditAttachOption.EDE_SESSION_CREATE) ||
                            getSupportedEdeSessionTypesByPermissions().size() == 1);
        }

        @Override
        protected boolean isApplicable() {
            if (table.getSelected().size() != 1) {
                return false;
            }
            ThesisCardAttachment attachment = (ThesisCardAttachment) table.getSingleSelected();
            return attachment != null && validateAttachment(attachment);
        }
    }

    /**
     * Completes the sessions of every selected attachment, first disconnecting users when
     * connections are open.
     */
    protected class CompleteExternalDocEditingAction extends BaseAction {
        protected Table table;
        protected Screen screen;
        protected AbstractFrame frame;

        protected CompleteExternalDocEditingAction(Table table, AbstractFrame frame, Screen screen) {
            super("completeEdeSession");
            this.table = table;
            this.frame = frame;
            this.screen = screen;
        }

        @Override
        public void actionPerform(Component component) {
            Set<ThesisCardAttachment> attachments = table.getSelected();
            // Each selected attachment must still have a session that the current user may
            // complete. Otherwise the user is told, the info is reloaded and nothing is completed.
            if (attachments.size() > 0 && validateAttachments(attachments)) {
                Map<ThesisCardAttachment, ExternalDocEditingSession> attachmentWithSession = new HashMap<>();
                for (ThesisCardAttachment attachment : attachments) {
                    // Fresh server state for each selected attachment.
                    ExternalDocEditingSession externalDocEditingSession = externalDocEditingService.getActiveSession(attachment, "full-info");
                    attachmentWithSession.put(attachment, externalDocEditingSession);
                    if (externalDocEditingSession == null) {
                        dialogs.createMessageDialog()
                                .withCaption(messages.getMessage(ThesisCardAttachmentsFrame.class, "dialogInformation.titleCaption"))
                                .withMessage(getMessage("edeSessionIsAlreadyCompletedInformation"))
                                .show();
                        reloadAttachmentsInfo();
                        return;
                    } else if (!isCurrentUserHasInitiatorAccess(externalDocEditingSession)) {
                        dialogs.createMessageDialog()
                                .withCaption(messages.getMessage(ThesisCardAttachmentsFrame.class, "dialogInformation.titleCaption"))
                                .withMessage(formatMessage("edeSessionIsAlreadyCompletedAndNewExistsInformation",
                                        getSubstitutedUserCaption(externalDocEditingSession.getInitiator())))
                                .show();
                        reloadAttachmentsInfo();
                        loadExternalDocEditingSessions();
                        return;
                    }
                }

                // Stops at the first selected attachment that still has open connections. After
                // confirmation, users are disconnected and a polling window completes the sessions
                // once the connections close.
                for (ThesisCardAttachment attachment : attachments) {
                    ExternalDocEditingSession externalDocEditingSession = attachmentWithSession.get(attachment);
                    // The "_local" view is enough, because only whether connections exist is
                    // checked.
                    List<ExternalDocEditingConnection> openedConnections
                            = externalDocEditingService.getOpenedConnections(externalDocEditingSession, "_local");
                    if (CollectionUtils.isNotEmpty(openedConnections)) {
                        dialogs.createOptionDialog()
                                .withCaption(messages.getMessage(ThesisCardAttachmentsFrame.class, "dialogConfirmation.titleCaption"))
                                .withMessage(getMessage("edeSessionConnectionsExistsAndDisconnectConfirmation"))
                                .withActions(
                                        new DialogAction(DialogAction.Type.YES, Action.Status.PRIMARY)
                                                .withHandler(e -> {
                                                    try {
                                                        // First a normal disconnect; the polling timer
                                                        // forces one later if connections stay open.
                                                        externalDocEditingService.disconnectAllUsers(externalDocEditingSession, false);
                                                    } catch (Exception ex) {
                                                        throw new RuntimeException(ex);
                                                    }
                                                    showOnlineEditingDisconnectProgressWindow(
                                                            ONLINE_EDITING_DISCONNECT_TIMER_DEFAULT_DELAY,
                                                            ONLINE_EDITING_DISCONNECT_TIMER_DEFAULT_MAX_ATTEMPS_COUNT);
                                                }),
                                        new DialogAction(DialogAction.Type.NO)
                                )
                                .show();
                        return;
                    }
                }

                // With no open connections, one confirmation completes every selected session at
                // once.
                dialogs.createOptionDialog()
                        .withCaption(messages.getMessage(ThesisCardAttachmentsFrame.class, "dialogConfirmation.titleCaption"))
                        .withMessage(getMessage("edeSessionCompleteConfirmation"))
                        .withActions(
                                new DialogAction(DialogAction.Type.YES, Action.Status.PRIMARY)
                                        .withHandler(e -> completeAttachmentsEdeSession(attachmentWithSession)),
                                new DialogAction(DialogAction.Type.NO)
                        )
                        .show();
            }
        }

        @Nullable
        protected String getDefaultCaption() {
            return getMessage(id);
        }

        protected boolean validateAttachment(ThesisCardAttachment cardAttachment) {
            // Only a file is required here; permission comes from isPermitted.
            return cardAttachment.getFile() != null;
        }

        protected boolean validateAttachments(Collection<ThesisCardAttachment> cardAttachments) {
            for (ThesisCardAttachment attachment : cardAttachments) {
                if (!validateAttachment(attachment)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected boolean isPermitted() {
            return isAttachmentsExternalDocEditPermitted(table.getSelected());
        }

        @Override
        protected boolean isApplicable() {
            if (table.getSelected().size() == 0) {
                return false;
            }
            return validateAttachments(table.getSelected());
        }
    }

    /**
     * Shows the type and initiator of an attachment's active session.
     */
    protected class OnlineEditingStatusColumnGenerator implements Table.ColumnGenerator<ThesisCardAttachment> {
        @Nullable
        @Override
        public Component generateCell(ThesisCardAttachment entity) {
            List<ExternalDocEditingSession> sessions = getExternalDocEditingSessions(entity);
            if (CollectionUtils.isNotEmpty(sessions)) {
                ExternalDocEditingSession session = sessions.get(0);
                // Only the first active session of an attachment is shown in the status column.
                String substInitiatorCaption = session.getSubstitutedInitiator().getCaption();
                String sessionTypeCaption = messages.getMessage(session.getSessionType());
                // Example output: "<type caption> (<initiator caption>)".
                return new Table.PlainTextCell(String.format("%s (%s)", sessionTypeCaption, substInitiatorCaption));
            }
            return null;
        }
    }

    protected void createOnlineEditingStatusColumn(Table table) {
        // The column id "onlineEditingStatus" is shared by the add and remove methods.
        table.addGeneratedColumn("onlineEditingStatus", new OnlineEditingStatusColumnGenerator());
    }

    protected void removeOnlineEditingStatusColumn(Table table) {
        table.removeGeneratedColumn("onlineEditingStatus");
    }

    /**
     * Downloads a signature file that includes every signer of one provider type.
     */
    protected class SaveAttachedSignatureWithAllSigners extends ItemTrackingAction {

        protected String signatureType;

        public SaveAttachedSignatureWithAllSigners(String signatureType) {
            super("saveAttachedSignatureWithAllSigners");
            this.signatureType = signatureType;
            // The caption uses the frame's runtime class for the lookup, not this action's class.
            this.caption = messages.getMessage(ThesisCardAttachmentsFrame.this.getClass(), "saveAttachedSignatureWithAllSigners");
        }

        @Override
        public void actionPerform(Component component) {
            // Works on the current item, which the item-tracking base keeps non-null while the
            // action is enabled.
            ThesisCardAttachment attachment = attachmentsDs.getItem();
            FileDescriptor fd = attachment.getFile();

            try {
                // The service returns a file path, or null when it cannot build the signature;
                // null shows an error.
                String absoluteFileName = signatureService.generateAttachedSignatureWithAllSigners(attachment, signatureType);
                if (absoluteFileName != null) {
                    SimpleFileDataProvider provider = new SimpleFileDataProvider(absoluteFileName);
                    // Downloads as the file name with forbidden characters replaced, plus ".sig".
                    AppBeans.get(ExportDisplay.class).show(provider, fileService.replaceForbiddenCharacters(
                            fd.getName()) + ".sig", new ExportFormat("application/octet-stream", "sig"));
                } else {
                    showNotification(getMessage("saveAttachedSignatureWithAllSigners.error"), Frame.NotificationType.ERROR);
                }
            } catch (FileStorageException e) {
                // Wraps the storage error with the file name.
                throw new RuntimeException(new FileStorageException(e.getType(), fd.getName(), e));
            }
        }

        @Override
        protected boolean isApplicable() {
            // Offered only when the attachment has signatures of this provider type.
            return super.isApplicable()
                    && attachmentsDs.getItem() != null
                    && !StringUtils.isBlank(signatureService.filteredSignatures(attachmentsDs.getItem().getSignatures(), signatureType));
        }
    }

    /**
     * Reacts to the shared timer by reloading sessions and attachments when the conditions hold.
     */
    protected class RefreshAttachmentTimerListener implements Timer.ActionListener {
        /**
         * Hook, so subclasses can change what a refresh does.
         */
        protected void refreshAttachmentsTable() {
            reloadAttachmentsInfo();
        }

        @Override
        public void timerAction(Timer timer) {
            User user = sessionSource.getUserSession().getCurrentOrSubstitutedUser();

            // The shared timer refreshes the table only while the attachments tab is active
            // (disableTimer is false), auto refresh is on, and the assistant service reports the
            // card changed in the office application.
            if (!disableTimer && attachmentsAutoRefreshEnabled && assistantIntegrationService.isCardChangedInOffice(cardDs.getItem(), user)) {
                refreshAttachmentsTable();
            }
        }
    }

    /**
     * Checks every signature on the card's attachments and lists any that are not marked correct.
     */
    protected class CheckAttachSignaturesAction extends AbstractAction {

        protected CheckAttachSignaturesAction() {
            super("checkSignatures");
        }

        @Override
        public void actionPerform(Component component) {
            List<SignatureEntity> invalidSignatures = new ArrayList<>();
            boolean signaturesIsEmpty = true;

            // Reports nothing to check only when no attachment has any signature. Entries not
            // marked correct are counted as invalid.
            if (CollectionUtils.isNotEmpty(cardDs.getItem().getAttachments())) {
                // Reads the card's own attachments collection, not the table's datasource, so
                // items present only in the table are not checked.
                for (CardAttachment attachment : cardDs.getItem().getAttachments()) {
                    List<SignatureEntity> attachmentSignatures = signatureService.getSignatureEntities(attachment);

                    if (CollectionUtils.isNotEmpty(attachmentSignatures)) {
                        signaturesIsEmpty = false;

                        for (SignatureEntity signature : attachmentSignatures) {
                            if (BooleanUtils.isNotTrue(signature.getSignatureCorrect())) {
                                invalidSignatures.add(signature);
                            }
                        }
                    }
                }
            }

            if (signaturesIsEmpty) {
                showNotification(getMessage("checkSignatures.empty"), Frame.NotificationType.HUMANIZED);
                return;
            }

            if (invalidSignatures.isEmpty()) {
                showNotification(getMessage("checkSignatures.allRight"), Frame.NotificationType.HUMANIZED);
            } else {
                Map<String, Object> params = new HashMap<>();
                params.put("signatures", invalidSignatures);
                params.put("invalidOnly", true);
                params.put("disableApplySettings", true);
                // Only the invalid signatures are shown, in a shorter dialog than the
                // per-attachment one.
                ThesisCardAttachmentsFrame.this.openWindow("showSignatures", WindowManager.OpenType.DIALOG, params)
                        .getDialogOptions()
                        .setWidth(800f)
                        .setHeight(250f);
            }
        }
    }
}
