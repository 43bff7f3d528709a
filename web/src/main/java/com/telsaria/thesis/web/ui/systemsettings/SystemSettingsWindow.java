/*
 * Backs the administrator's system settings screen. It fills many tabs of fields from
 * configuration interfaces, from property maps read per module (core, web, portal, mobile) and
 * from several entities, and on OK it writes them back. init first obtains the config interfaces,
 * then fills each tab and reads the module maps. It then sets every field whose id carries a
 * module prefix, and only after that attaches change listeners, so loading is never recorded as an
 * edit. On OK, validation and a required-field check run first. doOk then applies each tab,
 * rebuilds the four property maps from the prefixed fields and writes them when a tracked field
 * changed. Saving also updates scheduled tasks for mail checks, directory synchronization, service
 * desk mail and bank loading.
 */
package com.telsaria.thesis.web.ui.systemsettings;

import com.google.common.collect.Maps;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.entity.ScheduledTask;
import com.telsaria.cuba.core.entity.ScheduledTaskDefinedBy;
import com.telsaria.cuba.core.entity.SchedulingType;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.backgroundwork.BackgroundWorkWindow;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.components.GroupBoxLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LinkButton;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.PasswordField;
import com.telsaria.cuba.gui.components.SearchField;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.TextInputField;
import com.telsaria.cuba.gui.components.TimeField;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.cuba.gui.components.ValidationErrors;
import com.telsaria.cuba.gui.components.actions.BaseAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.executors.TaskLifeCycle;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserUtils;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.jmx.JmxControlAPI;
import com.telsaria.cuba.web.jmx.entity.ManagedBeanInfo;
import com.telsaria.cuba.web.jmx.entity.ManagedBeanOperation;
import com.telsaria.reports.entity.Report;
import com.telsaria.reports.entity.ReportTemplate;
import com.telsaria.thesis.core.app.AppIntegrationService;
import com.telsaria.thesis.core.app.CardCommentService;
import com.telsaria.thesis.core.app.ConfigPropertiesService;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.app.PortalIntegrationService;
import com.telsaria.thesis.core.app.ScheduledTasksService;
import com.telsaria.thesis.core.app.SecurityTools;
import com.telsaria.thesis.core.app.ThesisConstants;
import com.telsaria.thesis.core.config.ActiveDirectorySynchronizationConfig;
import com.telsaria.thesis.core.config.AppIntegrationConfig;
import com.telsaria.thesis.core.config.BankLoaderConfig;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.config.DfConfig;
import com.telsaria.thesis.core.config.FacsimileConfig;
import com.telsaria.thesis.core.config.MailActivityConfig;
import com.telsaria.thesis.core.config.ManualConfig;
import com.telsaria.thesis.core.config.OnlyOfficeConfig;
import com.telsaria.thesis.core.config.PortalIntegrationConfig;
import com.telsaria.thesis.core.config.ServiceDeskControllerConfig;
import com.telsaria.thesis.core.config.StreamRegistrationConfig;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.config.TmConfig;
import com.telsaria.thesis.core.entity.CardType;
import com.telsaria.thesis.core.entity.ContactPerson;
import com.telsaria.thesis.core.entity.Currency;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.Manual;
import com.telsaria.thesis.core.entity.Numerator;
import com.telsaria.thesis.core.entity.NumeratorType;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.Priority;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.entity.TaskType;
import com.telsaria.thesis.core.enums.ActiveDirectoryMiddleNameAttribute;
import com.telsaria.thesis.core.enums.CategoryAttrsPlace;
import com.telsaria.thesis.web.app.ConfigPropertiesBean;
import com.telsaria.thesis.web.app.weboffice.WebOfficeConfig;
import com.telsaria.thesis.web.ui.tools.DocKindTools;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.CardRole;
import com.vaadin.server.ThemeResource;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemSettingsWindow extends AbstractWindow {
    // <editor-fold desc="Injections">
    @Inject
    protected CollectionDatasource<Priority, UUID> prioritiesDs;
    @Inject
    protected CollectionDatasource<TaskType, UUID> taskTypesDs;
    @Inject
    protected CollectionDatasource<Organization, UUID> organizationsDs;
    @Inject
    protected CollectionDatasource<Currency, UUID> currencyDs;
    @Inject
    protected CollectionDatasource<Numerator, UUID> numeratorsDs;
    @Inject
    protected CollectionDatasource<DocKind, UUID> docKindDs;
    @Inject
    protected CollectionDatasource<OfficeFile, UUID> officeFileDs;
    @Inject
    protected CollectionDatasource<Organization, UUID> registrationOrgDs;
    @Inject
    protected CollectionDatasource<ReportTemplate, UUID> templatesStickerReportDs;
    @Inject
    protected CollectionDatasource<Employee, UUID> employeeDs;
    /**
     * Not injected. initConfigs assigns it together with the other config interfaces, so it stays
     * null until init has run.
     */
    protected ManualConfig manualConfig;

    @Inject
    protected ClientConfiguration configuration;
    @Inject
    private CollectionDatasource<Manual, UUID> manualDs;
    @Inject
    protected AppIntegrationService appIntegrationService;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected DataService dataService;
    @Inject
    private FileUploadingAPI fileUploadingAPI;
    @Inject
    protected ScheduledTasksService scheduledTasksService;
    @Inject
    protected Metadata metadata;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected DocKindTools docKindTools;

    /**
     * Config interfaces obtained in initConfigs. The apply methods write edited values straight
     * into them on OK, whether or not isChanged is set; only the property-file write in doOk
     * depends on that flag.
     */
    protected TmConfig tmConfig;
    protected DfConfig dfConfig;
    protected ClientConfig clientConfig;
    protected ThesisConfig thesisConfig;
    protected AppIntegrationConfig integrationConfig;
    protected DefaultEntityConfig defaultEntityConfig;
    protected StreamRegistrationConfig streamRegistrationConfig;
    protected PortalIntegrationConfig portalIntegrationConfig;
    protected ActiveDirectorySynchronizationConfig adSynchronizationConfig;
    protected FacsimileConfig facsimileConfig;
    protected BankLoaderConfig bankLoaderConfig;
    protected OnlyOfficeConfig onlyOfficeConfig;
    protected WebOfficeConfig webOfficeConfig;

    @Inject
    protected LicensingService licensingService;
    @Inject
    protected PortalIntegrationService portalIntegrationService;
    @Inject
    protected SecurityTools securityTools;
    @Inject
    protected JmxControlAPI jmxControlAPI;
    @Inject
    private DataSupplier dataSupplier;
    @Inject
    private CardCommentService cardCommentService;

    /**
     * The OK and Cancel buttons receive their actions in okAndCancelButtonsSetup.
     */
    @Inject
    protected Button ok;
    @Inject
    protected Button cancel;
    /**
     * The id doubles as a property key. The allmodules prefix makes doOk write
     * thesis.closeInactiveSession into all four module maps, and loadFields read it from the core
     * map.
     */
    @Named("allmodules_oth_thesis_closeInactiveSession")
    protected CheckBox closeInactiveSession;
    @Named("allmodules_oth_taskman_useDepartmentCodeInUserName")
    protected CheckBox useDepartmentCodeInUserName;
    @Named("allmodules_oth_taskman_usePositionInUserName")
    protected CheckBox usePositionInUserName;
    /**
     * With the app_ prefix, init reads the live property
     * thesis.defaultAssistantHttpsIntegrationPort and doOk writes it into the web map.
     */
    @Named("app_oth_thesis_defaultAssistantHttpsIntegrationPort")
    protected TextField<String> httpsIntegrationPort;
    @Named("app_oth_thesis_defaultAssistantHttpIntegrationPort")
    protected TextField<String> httpIntegrationPort;
    @Named("app_oth_thesis_useAssistantHttpsIntegration")
    protected CheckBox useAssistantHttpsIntegration;
    /**
     * This id has no module prefix, so its value is never stored. init derives it as the opposite
     * of the HTTPS checkbox.
     */
    @Named("useAssistantHttpIntegration")
    protected CheckBox useAssistantHttpIntegration;
    @Named("allmodules_oth_taskman_isPersonInitialsFirst")
    protected CheckBox isPersonInitialsFirst;
    @Named("app_oth_taskman_useUniqueInnKppCheck")
    protected CheckBox useUniqueInnKppCheck;
    @Named("allmodules_oth_thesis_attachEdit_useMsOfficeUpdater")
    protected CheckBox attachEditDefaultMsOfficeUpdater;
    @Named("allmodules_oth_thesis_attachEdit_useEde")
    protected CheckBox attachEditDefaultEde;
    @Inject
    protected VBoxLayout attachEditSubVbox;
    /**
     * Plain text rather than a numeric field. applyCommonSettings parses it as an integer,
     * treating blank as 0.
     */
    @Inject
    protected TextField<String> cubaMaxUploadSizeMbTF;
    @Inject
    protected CheckBox useSignature;

    /**
     * Holds CategoryAttrsPlace ids. The captions are built from the localized enum values in
     * initCommonTab.
     */
    @Inject
    protected LookupField<Integer> taskCategoryAttrsPlace;

    @Inject
    protected TextField<String> integrationAppName;
    @Inject
    private ComponentsFactory componentsFactory;
    @Inject
    protected TextField<String> emailOnError;
    @Inject
    protected TextField<String> exportFolder;
    @Inject
    protected TextField<String> exportFileName;
    @Inject
    protected TextField<String> exportResponseFileName;
    @Inject
    protected TextField<String> importFolder;
    @Inject
    protected TextField<String> initImportFileName;
    @Inject
    protected TextField<String> initResponseImportFileName;
    @Inject
    protected TextField<String> importFileName;
    @Inject
    protected TextField<String> importResponseFileName;
    @Inject
    protected CheckBox integrationEnabled;
    @Inject
    protected CheckBox emailOnErrorEnabled;
    @Inject
    protected CheckBox fileAppIntegrationEnabled;
    @Inject
    protected CheckBox throwExceptionOnInsertExistingEntity;

    @Inject
    protected LookupField<SimpleDoc> portalRegistrationTemplate;
    @Inject
    protected TextField<String> portalRegistrationSuccessEmailTemplatePath;
    @Inject
    protected TextField<String> portalRegistrationFailedEmailTemplatePath;

    @Inject
    protected LookupField<Priority> priorityDefault;
    @Inject
    protected LookupField<TaskType> taskTypeDefault;
    @Inject
    protected LookupField<Organization> organizationDefault;
    /**
     * Raw lookup whose three string options are set in initDefaultTab. The chosen value is stored
     * as text in DfConfig.
     */
    @Inject
    protected LookupField barcodeDefault;
    @Inject
    protected LookupField<Currency> currencyDefault;
    /**
     * Options map localized captions to preview codes. The allmodules id also sends the chosen
     * code to all module maps in doOk.
     */
    @Named("allmodules_oth_thesis_attachPreview_type")
    protected LookupField attachPreviewDefault;

    /**
     * The task numerator is stored by its code, not as an entity. The type falls back to ON_CREATE
     * when left empty.
     */
    @Inject
    protected LookupField<Numerator> taskNumerator;
    @Inject
    protected LookupField<NumeratorType> taskNumeratorType;

    @Inject
    protected LookupField<Numerator> income;
    @Inject
    protected LookupField<Numerator> outcome;
    @Inject
    protected LookupField<Numerator> internal;

    @Inject
    protected ConfigPropertiesService configPropertiesService;
    /**
     * Used instead of the service for the web, portal and mobile maps when local service
     * invocation is off.
     */
    @Inject
    protected ConfigPropertiesBean configPropertiesBean;

    /**
     * Shows the core configuration directory. init fills it only if the layout contains it.
     */
    @Inject
    protected Label localAppPath;
    @Inject
    protected Label localWebAppPath;

    @Inject
    protected Label exportIntegrationLabel;
    @Inject
    protected Label importIntegrationLabel;
    /**
     * Both ids use the appcore prefix, so their values come from core properties under
     * scheduling.AppIntegrationManager.
     */
    @Inject
    protected TextField<String> appcore_oth_scheduling_AppIntegrationManager_exportChangesSetToFile;
    @Inject
    protected TextField<String> appcore_oth_scheduling_AppIntegrationManager_importChangesSetFromFile;

    @Inject
    protected CheckBox streamRegistrationEnabled;
    @Inject
    protected LookupField<ReportTemplate> templateSticker;
    /**
     * Read-only field. The lookup and clear buttons wired in initStreamRegistrationTab make it
     * editable briefly to change the value.
     */
    @Inject
    protected TextField<String> scannerDefaultField;
    @Inject
    protected CheckBox transferDateReservationEnabled;
    @Inject
    protected CheckBox recognitionReservNumberEnabled;
    @Inject
    protected LookupField<Numerator> attachmentTemplateNumerator;
    @Inject
    protected LookupField<DocKind> docKindDefault;
    @Inject
    protected LookupField<OfficeFile> officeFileDefault;
    @Inject
    protected LookupField<Organization> organizationScanDefault;
    @Inject
    protected LookupField<Employee> addresseeDefault;

    @Inject
    protected GroupBoxLayout serviceDeskControllerConnectionSettingsGB;
    @Inject
    protected CheckBox serviceDeskControllerEnableCB;
    @Inject
    protected TextField<String> serviceDeskControllerHostTB;
    @Inject
    protected TextField<String> serviceDeskControllerProtocolTB;
    @Inject
    protected TextField<String> serviceDeskControllerPortTB;
    @Inject
    protected TextField<String> serviceDeskControllerEmailAddressTB;
    @Inject
    protected TextField<String> serviceDeskControllerUserNameTB;
    @Inject
    protected PasswordField serviceDeskControllerPassTB;
    @Inject
    protected LookupPickerField<TaskPattern> serviceDeskControllerTaskPatternLF;
    @Inject
    protected CheckBox serviceDeskControllerStartTaskImmediatelyCB;
    @Inject
    protected TextArea<String> serviceDeskAdditionalTB;
    /**
     * The interval is shown in minutes. The stored cron value is in seconds and is converted in
     * initServiceDeskTab and applyServiceDeskControllerSettings.
     */
    @Inject
    protected TextField<String> serviceDeskControllerIntervalTF;
    @Inject
    protected TextField<String> serviceDeskControllerErrorNotificationEmailTF;

    @Inject
    protected CheckBox adSynchronizationEnabled;
    @Inject
    protected GroupBoxLayout adSynchronizationServerBox;
    @Inject
    protected TextField<String> adConnectionURL;
    @Inject
    protected TextField<String> adDomainName;
    @Inject
    protected TextField<String> adSynchronizationGroupDN;
    @Inject
    protected TextField<String> adSecurityPrincipal;
    @Inject
    protected PasswordField adSecurityCredentials;
    @Inject
    protected TextField<String> adNotificationEmail;
    /**
     * Required while synchronization is enabled. It is stored as text formatted with the saving
     * user's locale time format.
     */
    @Inject
    protected TimeField<Date> adSynchronizationTime;
    @Inject
    protected TextField<Integer> adMaxAttemptsNumber;
    @Inject
    protected CheckBox adGssEnabled;
    /**
     * Untyped fields, so applyADSynchronizationSettings casts their values to String. They are
     * enabled and required only while GSS is on.
     */
    @Inject
    protected TextField adGssRealm;
    @Inject
    protected TextField adGssKdc;
    @Inject
    protected GroupBoxLayout adSynchronizationUserBox;
    @Inject
    protected CheckBox adSynchronizeAccess;
    @Inject
    protected CheckBox adSynchronizeAttributes;
    @Inject
    protected CheckBox adSynchronizeRolesAndGroups;
    @Inject
    protected LookupPickerField<User> adUserTemplate;
    @Inject
    protected PasswordField adDefaultPassword;
    @Inject
    protected LookupField<String> adDefaultLanguage;
    @Inject
    protected CheckBox adCreateEmployee;
    @Inject
    protected LookupField<ActiveDirectoryMiddleNameAttribute> adMiddleNameAttribute;

    /**
     * The appcore prefix maps to core property thesis.periodSendNotificationComments. doOk also
     * parses it as an int and passes it to the comment worker.
     */
    @Inject
    private TextField<String> appcore_oth_thesis_periodSendNotificationComments;

    @Inject
    protected CheckBox mailActivityEnable;
    @Inject
    protected GroupBoxLayout mailActivitySettingsBox;
    @Inject
    protected TextField<String> mailActivityHost;
    @Inject
    protected TextField<String> mailActivityProtocol;
    @Inject
    protected TextField<Integer> mailActivityPort;
    @Inject
    protected TextField<String> mailActivityEmailAddress;
    @Inject
    protected TextField<String> mailActivityUserName;
    @Inject
    protected PasswordField mailActivityPass;
    @Inject
    protected TextArea<String> mailActivityAdditional;
    /**
     * Minutes. applyMailActivitySettings multiplies it by 60 to get the scheduled task period in
     * seconds.
     */
    @Inject
    protected TextField<Integer> mailActivityInterval;
    @Inject
    protected CheckBox mailActivityGetAttachmentsFromMessages;
    @Inject
    protected CheckBox useFacsimile;

    @Inject
    protected CheckBox bankLoadingEnabled;
    /**
     * Only hours and minutes are shown. applyBankLoadingSettings combines the time with today's
     * date for the scheduled task.
     */
    @Inject
    protected TimeField<Date> bankLoadingTime;

    /**
     * Lists manuals. initManualsTab adds a generated download-link column named file.
     */
    @Inject
    private Table manualsTable;
    @Inject
    private FileUploadField manualUploadField;

    @Inject
    protected DataManager dataManager;
    // </editor-fold>

    protected GroupBoxLayout streamRegistrationBox;
    /**
     * Property maps read per module in init. doOk copies each one and overlays the field values,
     * so keys without a field on this screen are written back unchanged.
     */
    protected Map<String, Object> configParametersApp;
    protected Map<String, Object> configParametersWebApp;
    protected Map<String, Object> configParametersPortal;
    protected Map<String, Object> configParametersMobile;
    /**
     * Set by any field that has a state listener. It gates writing the module property files in
     * doOk.
     */
    protected boolean isChanged = false;
    /**
     * Sticker report loaded in initStreamRegistrationTab; null when no report has that code. Its
     * default template is changed only in applyStreamRegistrationSettings.
     */
    protected Report reportSticker;
    /**
     * Kept in a field so that the close listener can read the chosen scanner name after the dialog
     * closes.
     */
    protected ScannerLookupWindow scannerLookupWindow;
    /**
     * Ids of changed fields registered as needing a restart. Each change appends, so an id can
     * appear more than once. Any entry triggers the restart notice.
     */
    protected List<String> changedParameters = new ArrayList<>();
    /**
     * Raw property text, read with parseBoolean. A null value or anything other than true,
     * ignoring case, selects the web bean path instead of the service.
     */
    protected String useLocal;
    protected MailActivityConfig mailActivityConfig;
    @Inject
    private CheckBox hideStandardManuals;

    /**
     * Used by updateContactPersonsInitialFirst to record contact persons whose name cannot be
     * rebuilt.
     */
    protected Log log = LogFactory.getLog(getClass());

    // <editor-fold desc="Initialization">
    protected void initMailActivityTab() {
        // Copies the mail activity config into the fields. The settings box follows the enable
        // checkbox: here once from the loaded value, and afterwards through the listener.
        mailActivityEnable.setValue(mailActivityConfig.getEnabled());
        mailActivityHost.setValue(mailActivityConfig.getHost());
        mailActivityProtocol.setValue(mailActivityConfig.getProtocol());
        mailActivityPort.setValue(mailActivityConfig.getPort());
        mailActivityEmailAddress.setValue(mailActivityConfig.getEmailAddress());
        mailActivityUserName.setValue(mailActivityConfig.getUserName());
        mailActivityPass.setValue(mailActivityConfig.getPassword());
        mailActivityAdditional.setValue(mailActivityConfig.getAdditionalParams());
        mailActivityInterval.setValue(mailActivityConfig.getCheckInterval());
        mailActivityGetAttachmentsFromMessages.setValue(mailActivityConfig.getGetAttachmentsFromMessages());
        mailActivitySettingsBox.setEnabled(mailActivityEnable.getValue());
        // Boolean.TRUE.equals treats a cleared checkbox (null) as disabled.
        mailActivityEnable.addValueChangeListener(e -> mailActivitySettingsBox.setEnabled(Boolean.TRUE.equals(e.getValue())));
    }

    /**
     * Writes the fields back into MailActivityConfig, then syncs the scheduled task that calls
     * scheduledMailCheck on ts_MailActivityManager.
     */
    protected void applyMailActivitySettings() {
        mailActivityConfig.setEnabled(mailActivityEnable.getValue());
        mailActivityConfig.setHost(mailActivityHost.getValue());
        mailActivityConfig.setProtocol(mailActivityProtocol.getValue());
        mailActivityConfig.setEmailAddress(mailActivityEmailAddress.getValue());
        mailActivityConfig.setUserName(mailActivityUserName.getValue());
        mailActivityConfig.setPassword(mailActivityPass.getValue());
        mailActivityConfig.setAdditionalParams(mailActivityAdditional.getValue());
        mailActivityConfig.setGetAttachmentsFromMessages(mailActivityGetAttachmentsFromMessages.getValue());
        mailActivityConfig.setPort(mailActivityPort.getValue());
        mailActivityConfig.setCheckInterval(mailActivityInterval.getValue());

        // Finds the existing task by bean and method name. The load returns null when no such task
        // exists.
        LoadContext<ScheduledTask> context = new LoadContext<ScheduledTask>(ScheduledTask.class);
        context.setQueryString("select s from sys$ScheduledTask s    " +
                                    "where s.beanName = :beanName    " +
                                    "and s.methodName = :methodName")
                .setParameter("beanName", "ts_MailActivityManager")
                .setParameter("methodName", "scheduledMailCheck");
        ScheduledTask mailActivityTask = dataService.load(context);

        // When enabled, the task is created on first use as a bean-defined singleton. It then gets
        // a period from the interval in minutes (15 gives 900 seconds) and is activated.
        if (mailActivityConfig.getEnabled()) {
            if (mailActivityTask == null) {
                mailActivityTask = metadata.create(ScheduledTask.class);
                mailActivityTask.setDefinedBy(ScheduledTaskDefinedBy.BEAN);
                mailActivityTask.setBeanName("ts_MailActivityManager");
                mailActivityTask.setMethodName("scheduledMailCheck");
                mailActivityTask.setSingleton(true);
            }
            mailActivityTask.setSchedulingType(SchedulingType.PERIOD);
            mailActivityTask.setPeriod(mailActivityConfig.getCheckInterval() * 60);
            mailActivityTask.setActive(true);
        } else if (mailActivityTask != null) {
            if (BooleanUtils.isTrue(mailActivityTask.getActive())) {
                mailActivityTask.setActive(false);
            }
        }
        // One commit covers both a new task and a modified one. The commit is skipped only when
        // the feature is off and no task was found.
        if (mailActivityTask != null) {
            dataService.commit(new CommitContext(mailActivityTask));
        }

        // Copies the upload limit from the client config. applyCommonSettings has already updated
        // that value because doOk calls it first.
        mailActivityConfig.setMaxUploadSizeMb(clientConfig.getMaxUploadSizeMb());
    }

    /**
     * Shows or hides a field together with its caption label. The label is found by the convention
     * that its id is the field id plus "Label", for example portalRegistrationTemplateLabel. A
     * null field or a missing label is ignored.
     */
    protected void setComponentWithLabelVisible(Component field, boolean visible) {
        if (field != null) {
            field.setVisible(visible);
            Label label = (Label) getComponent(field.getId() + "Label");
            if (label != null) {
                label.setVisible(visible);
            }
        }
    }

    /**
     * Runs the loading sequence. The order matters because later steps read state that earlier
     * steps set.
     */
    @Override
    public void init(Map<String, Object> params) {
        // Adds the excluded document kinds parameter before super.init, so the params map already
        // contains it when the screen is initialized with that map.
        addExcludedDocKindsParam(params);

        super.init(params);

        // The config interfaces must exist before any tab init reads them.
        initConfigs();

        initNumeratorTab();
        initCommonTab();
        initDefaultTab();
        initStreamRegistrationTab();
        initADSynchronizationTab();
        okAndCancelButtonsSetup();
        initMailActivityTab();
        initFacsimileFields();
        initBankLoadingFields();
        initManualsTab();

        // The path labels may be absent from the layout, hence the null checks. Backslashes are
        // replaced with forward slashes for display.
        if (localAppPath != null) {
            localAppPath.setValue(messages.formatMessage(getClass(), "appPath", configPropertiesService.getCoreProperty("cuba.confDir").replace("\\", "/") + " - core"));
        }
        if (localWebAppPath != null) {
            localWebAppPath.setValue(messages.formatMessage(getClass(), "webAppPath", AppContext.getProperty("cuba.confDir").replace("\\", "/")));
        }
        // The core map is always read through the service. The other modules' maps use the service
        // when local invocation is on, and the web bean otherwise.
        configParametersApp = configPropertiesService.readConfig("core");

        if (Boolean.parseBoolean(useLocal)) {
            configParametersWebApp = configPropertiesService.readConfig("web");
            configParametersPortal = configPropertiesService.readConfig("portal");
            configParametersMobile = configPropertiesService.readConfig("mobile");
        } else {
            configParametersWebApp = configPropertiesBean.readConfig("web");
            configParametersPortal = configPropertiesBean.readConfig("portal");
            configParametersMobile = configPropertiesBean.readConfig("mobile");
        }

        // Must follow the map reads: initServiceDeskTab reads configParametersApp and may add the
        // cron key to it.
        initServiceDeskTab();

        // field ids encode the property name after a module prefix, e.g. "appcore_grp_some_property"
        for (Component comp : getComponents()) {
            if (comp instanceof Field) {

                Field field = (Field) comp;
                // The checks use contains, so the first matching branch wins. substring(8) drops
                // the app and group segments from the dotted id: app_url_cuba_webHostName gives
                // cuba.webHostName. Backslashes in values are doubled.
                if (field.getId().contains("app_")) {
                    String propertyValue = AppContext.getProperty(field.getId().replace("_", ".").substring(8));
                    setFieldValue(field, propertyValue == null ? null : propertyValue.replace("\\", "\\\\"));
                } else if (field.getId().contains("appcore_")) {
                    // For appcore ids, 12 characters are dropped: appcore_eml_cuba_email_smtpHost
                    // gives cuba.email.smtpHost, which is read from the core module.
                    String propertyValue = configPropertiesService.getCoreProperty(field.getId().replace("_", ".").substring(12));
                    setFieldValue(field, propertyValue == null ? null : propertyValue.replace("\\", "\\\\"));
                }
            }
        }

        // loadFields runs after the live values are in place. Values from the module maps override
        // them, and a field keeps its live value when its key is absent from the map.
        initAppIntegrationSettings();
        loadFields(configParametersApp, configParametersWebApp, configParametersPortal);

        // Listeners are attached only here, after all loading, so setting fields from stored
        // values does not mark the screen as changed. Each call in this group also records the
        // field id for the restart notice.
        addValueChangeStateListener("appcore_url_cuba_webHostName");
        addValueChangeStateListener("appcore_url_cuba_webPort");
        addValueChangeStateListener("appcore_url_cuba_webAppUrl");
        addValueChangeStateListener("app_url_cuba_connectionUrlList");
        addValueChangeStateListener("appcore_eml_cuba_email_smtpHost");
        addValueChangeStateListener("appcore_eml_cuba_email_smtpPort");
        addValueChangeStateListener("appcore_eml_cuba_email_fromAddress");
        addValueChangeStateListener("appcore_eml_cuba_email_smtpUser");
        addValueChangeStateListener("appcore_eml_cuba_email_smtpPassword");
        addValueChangeStateListener("appcore_eml_cuba_email_smtpAuthRequired");
        addValueChangeStateListener("appcore_oth_cuba_userSessionExpirationTimeoutSec");
        addValueChangeStateListener("appcore_pat_reporting_office_path");
        addValueChangeStateListener("appcore_oth_cuba_fileStorageDir");
        addValueChangeStateListener("appcore_oth_scheduling_AppIntegrationManager_exportChangesSetToFile");
        addValueChangeStateListener("appcore_oth_scheduling_AppIntegrationManager_importChangesSetFromFile");

        addValueChangeStateListener("app_url_cuba_webHostName");
        addValueChangeStateListener("app_url_cuba_webAppUrl");
        addValueChangeStateListener("app_url_cuba_webPort");
        addValueChangeStateListener("app_oth_docflow_invisibleSimpleDocTab");
        addValueChangeStateListener("app_oth_docflow_invisibleContractTab");
        addValueChangeStateListener("app_oth_docflow_invisibleMeetingTab");
        addValueChangeStateListener("app_oth_docflow_invisibleAccountDocTab");
        addValueChangeStateListener("app_oth_taskman_invisibleTaskTab");
        addValueChangeStateListener("app_oth_docflow_officeFileRequired");
        addValueChangeStateListener("app_vis_cuba_localeSelectVisible");
        addValueChangeStateListener("app_oth_thesis_parentCardVisible");
        addValueChangeStateListener("app_oth_workflow_oneAttachmentUploaderEnabled");
        addValueChangeStateListener("app_oth_thesis_checkNotCompletedSubTasks");
        addValueChangeStateListener("appportal_oth_thesis_showFinishedTasksInOutlook");
        addValueChangeStateListener("app_oth_thesis_voiceResolutionEnabled");
        addValueChangeStateListener("app_oth_thesis_defaultAssistantHttpIntegrationPort");
        addValueChangeStateListener("app_oth_thesis_defaultAssistantHttpsIntegrationPort");
        addValueChangeStateListener("app_oth_thesis_useAssistantHttpsIntegration");
        addValueChangeStateListener("app_oth_thesis_countOfColumnsForAdditionalFields");

        // The false flag marks settings that take effect without a restart. Changing them still
        // sets isChanged, so the files are written, but nothing is added to changedParameters.
        addValueChangeStateListener("allmodules_oth_taskman_useDepartmentCodeInUserName", false);
        addValueChangeStateListener("allmodules_oth_taskman_usePositionInUserName", false);
        addValueChangeStateListener("allmodules_oth_thesis_closeInactiveSession");
        addValueChangeStateListener("appcore_oth_thesis_russianPost_login");
        addValueChangeStateListener("appcore_oth_thesis_russianPost_password");
        addValueChangeStateListener("appcore_oth_thesis_periodSendNotificationComments", false);
        addValueChangeStateListener("allmodules_oth_taskman_isPersonInitialsFirst", false);
        addValueChangeStateListener("app_oth_taskman_useUniqueInnKppCheck", false);
        addValueChangeStateListener("allmodules_oth_thesis_attachEdit_useMsOfficeUpdater");
        addValueChangeStateListener("allmodules_oth_thesis_attachEdit_useEde");
        addValueChangeStateListener("allmodules_oth_thesis_attachPreview_type");

        // Keeps the two assistant checkboxes mutually exclusive: checking HTTP clears HTTPS and
        // the reverse. The checked box is then locked, and only the chosen protocol's port stays
        // editable.
        useAssistantHttpIntegration.addValueChangeListener(e -> {
            boolean isHttp = BooleanUtils.isTrue(e.getValue());
            useAssistantHttpsIntegration.setValue(!isHttp);
            setIntegrationPortsEditable(isHttp);
        });

        useAssistantHttpsIntegration.addValueChangeListener(e -> {
            boolean isHttp = BooleanUtils.isNotTrue(e.getValue());
            useAssistantHttpIntegration.setValue(isHttp);
            setIntegrationPortsEditable(isHttp);
        });
        // Aligns the HTTP checkbox with the loaded HTTPS value; if this changes its value, the
        // HTTP listener sets editability. Example: HTTPS true sets HTTP false, which leaves the
        // HTTPS port editable and the HTTP port locked.
        boolean isHttps = BooleanUtils.isTrue(useAssistantHttpsIntegration.getValue());
        useAssistantHttpIntegration.setValue(!isHttps);
    }

    /**
     * Delegates to DocKindTools, which puts the excluded kinds into the given map.
     */
    protected void addExcludedDocKindsParam(Map<String, Object> params) {
        docKindTools.addExcludedDocKindsParam(params);
    }

    protected void initManualsTab() {
        // This flag is read and written only through ManualConfig. Changing it does not set
        // isChanged.
        hideStandardManuals.setValue(manualConfig.getHideStandardManuals());

        // The file column shows a link that downloads the manual's file through the export
        // display. A manual without a file gets an empty cell.
        manualsTable.addGeneratedColumn("file", new Table.ColumnGenerator() {
            @Override
            public Component generateCell(Entity entity) {
                Manual manual = (Manual) entity;
                final FileDescriptor fileDescriptor = manual.getFile();
                if (fileDescriptor == null) {
                    return null;
                }
                LinkButton component = (LinkButton) componentsFactory.createComponent("linkButton");
                component.setCaption(fileDescriptor.getName());

                component.setAction(new BaseAction("download") {
                    @Override
                    public void actionPerform(Component component) {
                        ExportDisplay exportDisplay = AppBeans.get("cuba_ExportDisplay");
                        exportDisplay.show(fileDescriptor);
                    }
                });


                return component;
            }
        });

        // Upload handler that keeps only PDFs. The extension is compared in lower case, so
        // Guide.PDF passes, while a name without a dot gives an empty extension and is rejected.
        // The part before the last dot becomes the manual name: user.guide.pdf gives user.guide.
        manualUploadField.addFileUploadSucceedListener(event -> {
            FileDescriptor fileDescriptor = manualUploadField.getFileDescriptor();
            // No temporary file id means nothing was uploaded, so there is nothing to store or
            // delete.
            if (manualUploadField.getFileId() == null) {
                return;
            }
            String ext = StringUtils.substringAfterLast(event.getFileName(), ".").toLowerCase();
            String name = StringUtils.substringBeforeLast(event.getFileName(), ".");
            if (!"pdf".equals(ext)) {
                showNotification(getMessage("wrongExt"), NotificationType.ERROR);
                // A rejected upload is removed from temporary storage. A storage failure is
                // rethrown as an unchecked exception.
                try {
                    fileUploadingAPI.deleteFile(manualUploadField.getFileId());
                } catch (FileStorageException e) {
                    throw new RuntimeException("Error while removing file from storage", e);
                }
            } else {
                try {
                    // Moves the temporary file into permanent storage before the descriptor is
                    // committed and attached to the new manual.
                    fileUploadingAPI.putFileIntoStorage(manualUploadField.getFileId(), fileDescriptor);
                } catch (FileStorageException e) {
                    throw new RuntimeException("Error while loading file to storage", e);
                }
                Manual manual = metadata.create(Manual.class);
                manual.setCreateDate(new Date());
                manual.setCreator(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
                manual.setName(name);
                fileDescriptor = dataSupplier.commit(fileDescriptor);
                manual.setFile(fileDescriptor);
                Map<String, Object> params = new HashMap<>();
                // The manual is saved only if the editor closes with commit; it is then added to
                // manualDs and the datasource is committed. Any other close adds no manual,
                // although the file and descriptor were already stored.
                Editor editor = openEditor("ts$Manual.edit", manual, WindowManager.OpenType.DIALOG, params);
                editor.addListener(new CloseListener() {
                    @Override
                    public void windowClosed(String actionId) {
                        if ("commit".equals(actionId)) {
                            manualDs.addItem((Manual) editor.getItem());
                            manualDs.commit();
                        }
                    }
                });
            }
        });
    }

    /**
     * In HTTP mode the HTTP checkbox is read-only and the HTTPS one editable, so the user switches
     * mode by checking the other box. Only the active protocol's port field accepts edits.
     */
    protected void setIntegrationPortsEditable(boolean isHttp) {
        useAssistantHttpsIntegration.setEditable(isHttp);
        useAssistantHttpIntegration.setEditable(!isHttp);
        httpIntegrationPort.setEditable(isHttp);
        httpsIntegrationPort.setEditable(!isHttp);
    }

    protected void okAndCancelButtonsSetup() {
        // Runs field validation first, then the empty-required check. Only when both pass are the
        // settings saved and the window closed with "ok". Otherwise the messages are joined with
        // <br/> into a tray notification and the window stays open.
        ok.setAction(new DialogAction(DialogAction.Type.OK) {
            @Override
            public void actionPerform(Component component) {
                if (!validateAll()) {
                    return;
                }
                Map<String, Object> emptyFields = SystemSettingsWindow.this.getWarMessage();
                if (emptyFields == null) {
                    doOk();
                    close("ok");
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (Object str : emptyFields.values()) {
                        sb.append(str).append("<br/>");
                    }
                    showNotification(getMessage("attention.message"), sb.toString(), NotificationType.TRAY);
                }
            }
        });

        cancel.setAction(new DialogAction(DialogAction.Type.CANCEL) {
            @Override
            public void actionPerform(Component component) {
                close("cancel");
            }
        });
    }

    /**
     * Shorthand that registers the field as needing a restart.
     */
    protected void addValueChangeStateListener(String fieldName) {
        addValueChangeStateListener(fieldName, true);
    }

    /**
     * Attaches a listener that marks the screen changed and, for restart-requiring fields, appends
     * the field id on every change. A missing component is skipped without error.
     */
    protected void addValueChangeStateListener(String fieldName, Boolean useOnlyAfterRestart) {
        Field<?> field = (Field<?>) getComponent(fieldName);
        if (field != null) {
            field.addValueChangeListener(e -> {
                isChanged = true;
                if (useOnlyAfterRestart) {
                    changedParameters.add(e.getSource().getId());
                }
            });
        }
    }

    /**
     * Fetches every config interface the tabs use and reads the local service invocation flag. It
     * must run before any init or apply method.
     */
    protected void initConfigs() {
        tmConfig = configuration.getConfigCached(TmConfig.class);
        dfConfig = configuration.getConfigCached(DfConfig.class);
        thesisConfig = configuration.getConfigCached(ThesisConfig.class);
        clientConfig = configuration.getConfig(ClientConfig.class);
        streamRegistrationConfig = configuration.getConfigCached(StreamRegistrationConfig.class);
        integrationConfig = configuration.getConfigCached(AppIntegrationConfig.class);
        defaultEntityConfig = configuration.getConfigCached(DefaultEntityConfig.class);
        portalIntegrationConfig = configuration.getConfigCached(PortalIntegrationConfig.class);
        adSynchronizationConfig = configuration.getConfigCached(ActiveDirectorySynchronizationConfig.class);
        useLocal = AppContext.getProperty("cuba.useLocalServiceInvocation");
        mailActivityConfig = configuration.getConfigCached(MailActivityConfig.class);
        facsimileConfig = configuration.getConfig(FacsimileConfig.class);
        bankLoaderConfig = configuration.getConfig(BankLoaderConfig.class);
        manualConfig = configuration.getConfig(ManualConfig.class);
        onlyOfficeConfig = configuration.getConfig(OnlyOfficeConfig.class);
        webOfficeConfig = configuration.getConfig(WebOfficeConfig.class);
    }

    /**
     * initCommonTab sets the same checkbox from the same config; this call sets it again later in
     * init.
     */
    protected void initFacsimileFields() {
        useFacsimile.setValue(facsimileConfig.getUseFacsimile());
    }

    // </editor-fold>

    // <editor-fold desc="Do ok">
    protected void doOk() {
        // Saves everything. The apply methods write into config interfaces and scheduled tasks
        // first, regardless of isChanged; the property files follow.
        applyCommonSettings();
        applyDefaultSettings();
        applyNumeratorSettings();
        applyStreamRegistrationSettings();
        applyIntegrationSettings();
        applyADSynchronizationSettings();
        applyMailActivitySettings();
        applyBankLoadingSettings();
        applyManualsSettings();

        // Fresh copies keep the read order and every key that has no screen field. A map that
        // could not be read starts empty.
        LinkedHashMap<String, Object> newConfigParametersApp = new LinkedHashMap<>();
        LinkedHashMap<String, Object> newConfigParametersWebApp = new LinkedHashMap<>();
        LinkedHashMap<String, Object> newConfigParametersPortal = new LinkedHashMap<>();
        LinkedHashMap<String, Object> newConfigParametersMobile = new LinkedHashMap<>();

        if (configParametersApp != null)
            newConfigParametersApp.putAll(configParametersApp);
        if (configParametersWebApp != null)
            newConfigParametersWebApp.putAll(configParametersWebApp);
        if (configParametersPortal != null)
            newConfigParametersPortal.putAll(configParametersPortal);
        if (configParametersMobile != null)
            newConfigParametersMobile.putAll(configParametersMobile);

        // Puts the service desk cron value into the core copy before the field loop, and updates
        // the service desk scheduled task.
        applyServiceDeskControllerSettings(newConfigParametersApp);

        // Routes each prefixed field by the same rule used for loading:
        // appcore_eml_cuba_email_smtpPort goes to key cuba.email.smtpPort in the core map.
        // allmodules fields drop 15 characters and go into all four maps.
        for (Component comp : getComponents()) {
            if (comp instanceof Field) {
                Field field = (Field) comp;
                if (field.getId().contains("app_")) {
                    putValueInConfigParams(field, newConfigParametersWebApp, 8, "app");
                    // This one web setting is also copied to the mobile map.
                    if (field.getId().equals("app_oth_thesis_parentCardVisible")) {
                        putValueInConfigParams(field, newConfigParametersMobile, 8, "appmobile");
                    }
                } else if (field.getId().contains("appcore_")) {
                    putValueInConfigParams(field, newConfigParametersApp, 12, "appcore");
                } else if (field.getId().contains("appportal_")) {
                    putValueInConfigParams(field, newConfigParametersPortal, 14, "appportal");
                } else if (field.getId().contains("allmodules_")) {
                    putValueInConfigParams(field, newConfigParametersWebApp, 15, "app");
                    putValueInConfigParams(field, newConfigParametersApp, 15, "appcore");
                    putValueInConfigParams(field, newConfigParametersPortal, 15, "appportal");
                    putValueInConfigParams(field, newConfigParametersMobile, 15, "appmobile");
                }
            }
        }
        // The files are written only if a tracked field changed. Otherwise the rebuilt maps are
        // discarded, including the cron value placed by applyServiceDeskControllerSettings.
        if (isChanged) {
            configPropertiesService.writeConfig("core", newConfigParametersApp);
            if (Boolean.parseBoolean(useLocal)) {
                configPropertiesService.writeConfig("web", newConfigParametersWebApp);
                configPropertiesService.writeConfig("portal", newConfigParametersPortal);
                configPropertiesService.writeConfig("mobile", newConfigParametersMobile);
            } else {
                configPropertiesBean.writeConfig("web", newConfigParametersWebApp);
                configPropertiesBean.writeConfig("portal", newConfigParametersPortal);
                configPropertiesBean.writeConfig("mobile", newConfigParametersMobile);
            }

            // The restart notice appears only when at least one changed field was registered with
            // the restart flag.
            if (CollectionUtils.isNotEmpty(changedParameters)) {
                showNotification(getMessage("afterRestart"), NotificationType.HUMANIZED);
            }
        }

        // The field must hold a whole number. Blank or non-numeric text throws here, after the
        // earlier apply steps have already saved their settings.
        int period = Integer.parseInt(appcore_oth_thesis_periodSendNotificationComments.getValue());
        cardCommentService.setCardCommentWorkerPeriod(period);

        // Renames contact persons whose initials-first flag differs from the saved option.
        updateContactPersonsInitialFirst();
    }

    @Override
    protected void postValidate(ValidationErrors errors) {
        super.postValidate(errors);
        // The task pattern is checked only when the service desk controller is enabled and a
        // pattern is chosen.
        if (BooleanUtils.isTrue(serviceDeskControllerEnableCB.getValue()) && serviceDeskControllerTaskPatternLF.getValue() != null) {
            TaskPattern taskPattern = serviceDeskControllerTaskPatternLF.getValue();
            for (String error : validateServiceDeskControllerTaskPattern(taskPattern)) {
                errors.add(error);
            }
        }
        // With portal integration on, a chosen registration template must contain the Registration
        // process, and that process must have a Secretary role with a user.
        if (portalIntegrationService.getIntegrationEnabled() && null != portalRegistrationTemplate.getValue()) {
            if (isTemplateHasRegistrationProc(portalRegistrationTemplate.getValue())) {
                if (!isTemplateHasRegProcWithSecretary(portalRegistrationTemplate.getValue())) {
                    errors.add(getMessage("templateIsDeniedForPortalIntegrationRegProcSecretaryIsNull"));
                }
            } else {
                errors.add(getMessage("templateIsDeniedForPortalIntegrationRegProcIsNull"));
            }
        }

        // The directory user template can point to a user deleted since it was saved. Such a
        // reference is reported and the AD tab is shown.
        User user = adUserTemplate.getValue();
        if (user !=null && isUserRemoved(user)) {
            String login = user.getLogin();
            ((TabSheet)getComponent("tabsheet")).setTab("adSynchronizationTab");
            setFocusComponent("adUserTemplate");
            errors.add(messages.formatMessage(SystemSettingsWindow.class, "userRemovedErrorMessage", login));
        }

        // When external document editing is licensed and enabled, at least one of the two editing
        // options must be checked. The tab with id silence is shown.
        if (licensingService.getExternalDocEditingIntegrationEnabled() && onlyOfficeConfig.getIntegrationEnable()
                && BooleanUtils.isNotTrue(attachEditDefaultMsOfficeUpdater.getValue()) && BooleanUtils.isNotTrue(attachEditDefaultEde.getValue())) {
            ((TabSheet)getComponent("tabsheet")).setTab("silence");
            setFocusComponent("allmodules_oth_thesis_attachEdit_useMsOfficeUpdater");
            errors.add(messages.getMessage(SystemSettingsWindow.class, "attachEditingNotSelectedWarning"));
        }
    }

    /**
     * Reloads the pattern with the edit view so its roles are present. It then looks for an
     * initiator role and an executor role, each with a user active in the matching security role.
     * Returns zero, one or two messages; empty means valid. Example: an executor role whose user
     * is inactive yields only the no-executor message.
     */
    protected List<String> validateServiceDeskControllerTaskPattern(TaskPattern taskPattern) {
        List<String> errors = new LinkedList<>();

        TaskPattern reloaded = getDsContext().getDataSupplier().reload(taskPattern, "edit");
        List<CardRole> roles = reloaded.getRoles();
        boolean initiatorPresent = false;
        boolean executorPresent = false;
        for (CardRole role : roles) {
            if ("10-Initiator".equals(role.getProcRole().getCode())) {
                if (role.getUser() != null) {
                    if (securityTools.isUserInRoleAndActive(role.getUser(), "task_initiator")) {
                        initiatorPresent = true;
                    }
                }
            }
            if ("20-Executor".equals(role.getProcRole().getCode())) {
                if (role.getUser() != null) {
                    if (securityTools.isUserInRoleAndActive(role.getUser(), "task_executor")) {
                        executorPresent = true;
                    }
                }
            }
        }

        if (!initiatorPresent) {
            errors.add(getMessage("serviceDeskController.noInitiator"));
        }
        if (!executorPresent) {
            errors.add(getMessage("serviceDeskController.noExecutor"));
        }
        return errors;
    }

    protected void applyCommonSettings() {
        // Blank counts as 0; otherwise the text must parse as an integer. "050" becomes 50 and the
        // field is rewritten as "50", while text such as "ten" throws NumberFormatException.
        String maxUploadSizeMbString = StringUtils.isNotBlank(cubaMaxUploadSizeMbTF.getValue()) ? cubaMaxUploadSizeMbTF.getValue() : "0";
        int value = Integer.parseInt(maxUploadSizeMbString);
        clientConfig.setMaxUploadSizeMb(value);
        cubaMaxUploadSizeMbTF.setValue(Integer.toString(value));
        tmConfig.setUseDepartmentCodeInUserName(useDepartmentCodeInUserName.getValue());
        tmConfig.setUsePositionInUserName(usePositionInUserName.getValue());
        tmConfig.setUseSignature(useSignature.getValue());
        tmConfig.setIsPersonInitialsFirst(isPersonInitialsFirst.getValue());
        tmConfig.setUseUniqueInnKppCheck(useUniqueInnKppCheck.getValue());

        tmConfig.setCategoryAttrsPlace(taskCategoryAttrsPlace.getValue());
        // The portal fields are hidden when integration is off (see initCommonTab) and are then
        // not saved.
        if (portalIntegrationService.getIntegrationEnabled()) {
            portalIntegrationConfig.setRegistrationTemplate(portalRegistrationTemplate.getValue());
            portalIntegrationConfig.setRegistrationSuccessEmailTemplatePath(portalRegistrationSuccessEmailTemplatePath.getValue());
            portalIntegrationConfig.setRegistrationFailedEmailTemplatePath(portalRegistrationFailedEmailTemplatePath.getValue());
        }

        // Also pushes four taskman values as strings to each local managed bean whose object name
        // contains configstorage in any case, through its setAppProperty operation. The inner loop
        // stops after that operation. When no bean matches, only the config interface is updated.
        List<ManagedBeanInfo> managedBeans = jmxControlAPI.getManagedBeans(jmxControlAPI.getLocalInstance());
        String objectName = "ConfigStorage";
        objectName = objectName.toLowerCase();
        for (ManagedBeanInfo mbi : managedBeans) {
            if (mbi.getObjectName() != null && mbi.getObjectName().toLowerCase().contains(objectName)) {
                for (ManagedBeanOperation operation : mbi.getOperations()) {
                    if (operation.getName().equals("setAppProperty")) {
                        jmxControlAPI.invokeOperation(operation, new Object[] {
                                "taskman.useDepartmentCodeInUserName",
                                useDepartmentCodeInUserName.getValue().toString()});
                        jmxControlAPI.invokeOperation(operation, new Object[] {
                                "taskman.usePositionInUserName",
                                usePositionInUserName.getValue().toString()});
                        jmxControlAPI.invokeOperation(operation, new Object[] {
                                "taskman.isPersonInitialsFirst",
                                isPersonInitialsFirst.getValue().toString()});
                        jmxControlAPI.invokeOperation(operation, new Object[] {
                                "taskman.useUniqueInnKppCheck",
                                useUniqueInnKppCheck.getValue().toString()});
                        break;
                    }
                }
            }
        }
        facsimileConfig.setUseFacsimile(useFacsimile.getValue());
    }

    /**
     * The default task type is stored as text "<metaClass>-<id>-edit", not as an entity. The
     * lookup hides its empty option, but holds null while none is configured; the stored value is
     * then left as it is.
     */
    protected void applyDefaultSettings() {
        defaultEntityConfig.setPriorityDefault(priorityDefault.getValue());
        TaskType taskType = taskTypeDefault.getValue();
        if (taskType != null) {
            defaultEntityConfig.setTaskTypeDefault(taskType.getMetaClass().getName() + '-' + taskType.getId().toString() + "-edit");
        }
        defaultEntityConfig.setOrganizationDefault(organizationDefault.getValue());
        defaultEntityConfig.setCurrencyDefault(currencyDefault.getValue());
        // An empty barcode choice is stored as an empty string rather than null.
        dfConfig.setBarcodeDefault(barcodeDefault.getValue() != null ? String.valueOf(barcodeDefault.getValue()) : "");
    }

    protected void applyNumeratorSettings() {
        // Stores the task numerator as its trimmed code, or an empty string when none is chosen.
        Numerator numerator = taskNumerator.getValue();
        tmConfig.setTaskNumeratorName(numerator != null ? StringUtils.trimToEmpty(numerator.getCode()) : "");
        // An empty type falls back to ON_CREATE, so the stored type is never null.
        if (taskNumeratorType.getValue() == null) {
            tmConfig.setTaskNumeratorType(NumeratorType.ON_CREATE);
        } else {
            tmConfig.setTaskNumeratorType(taskNumeratorType.getValue());
        }

        defaultEntityConfig.setIncomeNumeratorDefault(income.getValue());
        defaultEntityConfig.setInternalNumeratorDefault(internal.getValue());
        defaultEntityConfig.setOutcomeNumeratorDefault(outcome.getValue());
    }

    protected void applyIntegrationSettings() {
        // Saved only when app integration is licensed. Without a licence the tab is removed in
        // initAppIntegrationSettings and the stored values stay as they are.
        if (licensingService.getAppIntegrationEnabled()) {
            integrationConfig.setEnabled(integrationEnabled.getValue());
            integrationConfig.setFileAppIntegrationEnabled(fileAppIntegrationEnabled.getValue());
            integrationConfig.setThrowExceptionOnInsertExistingEntity(throwExceptionOnInsertExistingEntity.getValue());
            integrationConfig.setEmailOnErrorEnabled(emailOnErrorEnabled.getValue());
            integrationConfig.setIntegrationAppName(integrationAppName.getValue());
            integrationConfig.setEmailOnError(emailOnError.getValue());
            integrationConfig.setExportFolder(exportFolder.getValue());
            integrationConfig.setExportFileName(exportFileName.getValue());
            integrationConfig.setExportResponseFileName(exportResponseFileName.getValue());
            integrationConfig.setImportFolder(importFolder.getValue());
            integrationConfig.setInitImportFileName(initImportFileName.getValue());
            integrationConfig.setInitResponseImportFileName(initResponseImportFileName.getValue());
            integrationConfig.setImportFileName(importFileName.getValue());
            integrationConfig.setImportResponseFileName(importResponseFileName.getValue());
        }
    }

    protected void applyStreamRegistrationSettings() {
        // Copies the stream registration fields into their config. The entity lookups may hold
        // null, which is stored as is.
        streamRegistrationConfig.setAttachmentTemplateNumerator(attachmentTemplateNumerator.getValue());
        streamRegistrationConfig.setDocKindDefault(docKindDefault.getValue());
        OfficeFile officeFile = officeFileDefault.getValue();
        streamRegistrationConfig.setOfficeFileDefault(officeFile);
        Organization org = organizationScanDefault.getValue();
        streamRegistrationConfig.setOrganizationDefault(org);
        streamRegistrationConfig.setTransferDateReservationEnabled(transferDateReservationEnabled.getValue());
        streamRegistrationConfig.setStreamRegistrationEnabled(streamRegistrationEnabled.getValue());
        streamRegistrationConfig.setScannerDefault(scannerDefaultField.getValue());
        // Recognition is saved only above edition 1; at edition 1 its checkbox is hidden by
        // initStreamRegistrationTab.
        if (licensingService.getEdition() > 1) {
            streamRegistrationConfig.setRecognitionEnabled(recognitionReservNumberEnabled.getValue());
        }
        Employee employee = addresseeDefault.getValue();
        streamRegistrationConfig.setAddresseeDefault(employee);

        // The sticker report is committed only when a template is chosen and differs from the
        // current default. Clearing the field leaves the report's default unchanged.
        if (reportSticker != null && templateSticker.getValue() != null &&
                !templateSticker.getValue().equals(reportSticker.getDefaultTemplate())) {
            reportSticker.setDefaultTemplate(templateSticker.getValue());
            dataService.commit(new CommitContext(reportSticker));
        }
    }

    // </editor-fold>

    // <editor-fold desc="Init tab">
    protected void initDefaultTab() {
        // Refreshes the option datasources, then replaces each stored entity with the datasource
        // instance of the same id, so the lookup value matches an option. An id that is no longer
        // loaded yields null.
        prioritiesDs.refresh();
        taskTypesDs.refresh();
        // The organization datasource is refreshed only for a non-search field. The organization
        // value itself is set directly from config, without a datasource lookup.
        if (!(organizationDefault instanceof SearchField)) {
            organizationsDs.refresh();
        }

        currencyDs.refresh();

        Priority priority = defaultEntityConfig.getPriorityDefault();
        if (priority != null) {
            priorityDefault.setValue(prioritiesDs.getItem(priority.getId()));
        }

        TaskType taskType = defaultEntityConfig.getTaskTypeDefault();
        if (taskType != null) {
            taskTypeDefault.setValue(taskTypesDs.getItem(taskType.getId()));
        }
        taskTypeDefault.setNullOptionVisible(false);
        Organization org = defaultEntityConfig.getOrganizationDefault();
        organizationDefault.setValue(org);

        Currency currency = defaultEntityConfig.getCurrencyDefault();
        if (currency != null) {
            currencyDefault.setValue(currencyDs.getItem(currency.getId()));
        }

        // Fixed barcode choices. A stored value is applied whenever it is not blank.
        barcodeDefault.setOptionsList(new ArrayList<>(Arrays.asList(
                "pdf417",
                "code128",
                "QRcode"
        )));
        if (StringUtils.isNotBlank(dfConfig.getBarcodeDefault())) {
            barcodeDefault.setValue(dfConfig.getBarcodeDefault());
        }

        Map<String, String> attachPreviewDefaultOptionsMap = createAttachPreviewDefaultOptionsMap();
        attachPreviewDefault.setOptionsMap(attachPreviewDefaultOptionsMap);
        // The stored preview type is used only when it is one of the offered codes. For example,
        // onlyOffice stored while that integration is off falls back to default.
        if (StringUtils.isNotBlank(thesisConfig.getAttachPreviewType()) &&
                attachPreviewDefaultOptionsMap.values().contains(thesisConfig.getAttachPreviewType())) {
            attachPreviewDefault.setValue(thesisConfig.getAttachPreviewType());
        } else {
            attachPreviewDefault.setValue("default");
        }
        attachPreviewDefault.setNullOptionVisible(false);

        attachEditDefaultMsOfficeUpdater.setValue(thesisConfig.getAttachEditUseMsOfficeUpdater());
        attachEditDefaultEde.setValue(thesisConfig.getAttachEditUseEde());
        // The editing choices and their box are hidden unless external editing is both licensed
        // and enabled. postValidate checks the same condition before requiring a choice.
        if (!licensingService.getExternalDocEditingIntegrationEnabled() || !onlyOfficeConfig.getIntegrationEnable()) {
            attachEditDefaultMsOfficeUpdater.setVisible(false);
            attachEditDefaultEde.setVisible(false);
            attachEditSubVbox.setVisible(false);
        }
    }

    /**
     * Maps localized captions to stored codes, and insertion order sets the display order.
     * Standard is always offered; web office and OnlyOffice only when enabled.
     */
    protected Map<String, String> createAttachPreviewDefaultOptionsMap() {
        Map<String, String> attachPreviewDefaultOptionsMap = new LinkedHashMap<>();
        attachPreviewDefaultOptionsMap.put(messages.getMessage(SystemSettingsWindow.class, "attachPreviewDefaultStandard"), "default");
        if (webOfficeConfig.getOfficeServerEnable()) {
            attachPreviewDefaultOptionsMap.put(messages.getMessage(SystemSettingsWindow.class, "attachPreviewDefaultWebApps"), "webOffice");
        }
        if (licensingService.getExternalDocEditingIntegrationEnabled() && onlyOfficeConfig.getIntegrationEnable()) {
            attachPreviewDefaultOptionsMap.put(messages.getMessage(SystemSettingsWindow.class, "attachPreviewDefaultOnlyOffice"), "onlyOffice");
        }
        return attachPreviewDefaultOptionsMap;
    }

    protected void initCommonTab() {
        // Fills the common tab from several configs. The upload limit is shown as text so that
        // applyCommonSettings can parse it back.
        cubaMaxUploadSizeMbTF.setValue(Integer.toString(clientConfig.getMaxUploadSizeMb()));
        closeInactiveSession.setValue(thesisConfig.getCloseInactiveSession());
        useSignature.setValue(tmConfig.getUseSignature());
        useFacsimile.setValue(facsimileConfig.getUseFacsimile());
        useDepartmentCodeInUserName.setValue(tmConfig.getUseDepartmentCodeInUserName());
        usePositionInUserName.setValue(tmConfig.getUsePositionInUserName());
        isPersonInitialsFirst.setValue(tmConfig.getIsPersonInitialsFirst());
        useUniqueInnKppCheck.setValue(tmConfig.getUseUniqueInnKppCheck());

        // Option captions are the localized enum values, and the option values are the enum ids
        // stored in TmConfig.
        Map<String, Integer> taskCategoryAttrsOptions = new LinkedHashMap<>();
        for (CategoryAttrsPlace place : CategoryAttrsPlace.values()) {
            taskCategoryAttrsOptions.put(messages.getMessage(place), place.getId());
        }
        taskCategoryAttrsPlace.setOptionsMap(taskCategoryAttrsOptions);
        taskCategoryAttrsPlace.setValue(tmConfig.getCategoryAttrsPlace());
        taskCategoryAttrsPlace.setNullOptionVisible(false);

        initSignaturesFields();

        // When integration is off, the portal fields and their labels are hidden;
        // applyCommonSettings then skips them. Otherwise they are filled from the portal config.
        if (!portalIntegrationService.getIntegrationEnabled()) {
            setComponentWithLabelVisible(portalRegistrationTemplate, false);
            setComponentWithLabelVisible(portalRegistrationSuccessEmailTemplatePath, false);
            setComponentWithLabelVisible(portalRegistrationFailedEmailTemplatePath, false);
        } else {
            portalRegistrationTemplate.setValue(portalIntegrationConfig.getRegistrationTemplate());
            portalRegistrationSuccessEmailTemplatePath.setValue(portalIntegrationConfig.getRegistrationSuccessEmailTemplatePath());
            portalRegistrationFailedEmailTemplatePath.setValue(portalIntegrationConfig.getRegistrationFailedEmailTemplatePath());
        }
    }

    /**
     * True if any process of the template has the Registration process key. A null template gives
     * false.
     */
    protected boolean isTemplateHasRegistrationProc(Doc templateDoc) {
        if (null == templateDoc) {
            return false;
        }
        for (CardProc cardProc : templateDoc.getProcs()) {
            if ("Registration".equals(cardProc.getProc().getJbpmProcessKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the template roles and skips those of other processes. At the first Secretary role of
     * Registration it records whether a user is assigned and stops, so later Secretary roles are
     * not considered. Example: Registration roles Signer and then Secretary without a user give
     * false.
     */
    protected boolean isTemplateHasRegProcWithSecretary(Doc templateDoc) {
        if (null == templateDoc) {
            return false;
        }
        boolean templateHasRegistrationProc = false;
        boolean registrationProcHasAssignedSecretaryUser = false;

        for (CardRole cardRole : templateDoc.getRoles()) {
            if (!"Registration".equals(cardRole.getProcRole().getProc().getJbpmProcessKey())) {
                continue;
            }
            templateHasRegistrationProc = true;
            if (!"Secretary".equals(cardRole.getCode())) {
                continue;
            }
            if (null != cardRole.getUser()) {
                registrationProcHasAssignedSecretaryUser = true;
            }

            break;
        }

        return templateHasRegistrationProc && registrationProcHasAssignedSecretaryUser;
    }

    /**
     * Sorts numerators ascending by localized name when the datasource supports sorting; otherwise
     * they keep their load order.
     */
    protected void sortNumeratorsDatasource() {
        CollectionDatasource.Sortable.SortInfo<MetaPropertyPath> sortInfo = new CollectionDatasource.Sortable.SortInfo();
        sortInfo.setOrder(CollectionDatasource.Sortable.Order.ASC);
        MetaPropertyPath propertyPath = metadata.getClassNN(Numerator.class).getPropertyPath("locName");
        sortInfo.setPropertyPath(propertyPath);
        if (numeratorsDs  instanceof CollectionDatasource.Sortable) {
            ((CollectionDatasource.Sortable) numeratorsDs).sort(new CollectionDatasource.Sortable.SortInfo[]{sortInfo});
        }
    }

    protected void initNumeratorTab() {
        numeratorsDs.refresh();
        sortNumeratorsDatasource();

        Numerator currentTaskNumerator = null;
        String numeratorCode = tmConfig.getTaskNumeratorName();

        // Options are keyed by localized caption. Numerators without a caption are left out, and
        // two with the same caption keep one entry holding the later numerator. The current task
        // numerator is the one whose code equals the stored name.
        Map<String, Numerator> numeratorOptions = Maps.newLinkedHashMap();
        for (Numerator numerator : numeratorsDs.getItems()) {
            if (numerator != null) {
                String name = numerator.getLocName().getLocalizedCaption();
                if (name != null) {
                    numeratorOptions.put(name, numerator);
                    if (numerator.getCode().equals(numeratorCode)) {
                        currentTaskNumerator = numerator;
                    }
                }
            }
        }

        taskNumerator.setOptionsMap(numeratorOptions);
        // Stays null when no numerator has the stored code, for example when the stored name is
        // empty.
        taskNumerator.setValue(currentTaskNumerator);
        taskNumeratorType.setOptionsList(Arrays.asList(NumeratorType.values()));
        taskNumeratorType.setValue(tmConfig.getTaskNumeratorType());

        Numerator incomeNum = defaultEntityConfig.getIncomeNumeratorDefault();
        Numerator internalNum = defaultEntityConfig.getInternalNumeratorDefault();
        Numerator outcomeNum = defaultEntityConfig.getOutcomeNumeratorDefault();

        // The three document numerator defaults are swapped for datasource instances by id, which
        // needs the refresh at the start of this method.
        if (incomeNum != null) {
            income.setValue(numeratorsDs.getItem(incomeNum.getId()));
        }
        if (internalNum != null) {
            internal.setValue(numeratorsDs.getItem(internalNum.getId()));
        }
        if (outcomeNum != null) {
            outcome.setValue(numeratorsDs.getItem(outcomeNum.getId()));
        }
    }

    protected void initStreamRegistrationTab() {
        registrationOrgDs.refresh();
        employeeDs.refresh();
        Organization org = streamRegistrationConfig.getOrganizationDefault();
        if (org != null) {
            organizationScanDefault.setValue(organizationsDs.getItem(org.getId()));
        }

        // Document kinds are loaded for the simple document card type and the Registration
        // process.
        Map<String, Object> paramDS = new HashMap<>();
        paramDS.put("docType", getDocType().getName());
        paramDS.put("procCode", "Registration");

        docKindDs.refresh(paramDS);
        officeFileDs.refresh();
        templatesStickerReportDs.refresh();

        // Edition 1 hides the recognition option; higher editions show the stored value.
        if (licensingService.getEdition() == 1) {
            recognitionReservNumberEnabled.setVisible(false);
        } else {
            recognitionReservNumberEnabled.setValue(streamRegistrationConfig.getRecognitionEnabled());
        }

        scannerDefaultField.setValue(streamRegistrationConfig.getScannerDefault());
        // The scanner name is read-only. The two buttons below unlock it briefly to set or clear
        // the value.
        scannerDefaultField.setEditable(false);

        // Loads the report with code repQRSticker; its default template preselects the sticker
        // lookup. Without that report the lookup stays empty and nothing is saved for it.
        LoadContext<Report> ctx = new LoadContext<>(Report.class).setView("report.edit");
        ctx.setQueryString("select rep from report$Report rep where rep.code = 'repQRSticker'");
        reportSticker = AppBeans.get(DataService.class).load(ctx);
        if (reportSticker != null && reportSticker.getDefaultTemplate() != null) {
            templateSticker.setValue(templatesStickerReportDs.getItem(reportSticker.getDefaultTemplate().getId()));
        }

        streamRegistrationEnabled.setValue(streamRegistrationConfig.getStreamRegistrationEnabled());
        transferDateReservationEnabled.setValue(streamRegistrationConfig.getTransferDateReservationEnabled());

        Numerator numerator = streamRegistrationConfig.getAttachmentTemplateNumerator();
        if (numerator != null) {
            attachmentTemplateNumerator.setValue(numeratorsDs.getItem(numerator.getId()));
        }
        DocKind docKind = streamRegistrationConfig.getDocKindDefault();
        if (docKind != null) {
            docKindDefault.setValue(docKindDs.getItem(docKind.getId()));
        }
        OfficeFile officeFile = streamRegistrationConfig.getOfficeFileDefault();
        if (officeFile != null) {
            officeFileDefault.setValue(officeFileDs.getItem(officeFile.getId()));
        }
        Employee employee = streamRegistrationConfig.getAddresseeDefault();
        if (employee != null) {
            addresseeDefault.setValue(employee);
        }

        // The box is looked up by id rather than injected. Its enabled state follows the checkbox
        // from here on.
        streamRegistrationBox = (GroupBoxLayout) getComponent("streamRegistrationBox");
        streamRegistrationBox.setEnabled(streamRegistrationConfig.getStreamRegistrationEnabled());

        streamRegistrationEnabled.addValueChangeListener(e -> {
            streamRegistrationBox.setEnabled(e.getValue());
        });

        Button openLookupScannerNameButton = (Button) getComponentNN("openLookupScannerNameButton");
        Button clearScannerNameButton = (Button) getComponentNN("clearScannerNameButton");

        // Icons come from the theme by path, and getCaption below returns empty text, so the
        // buttons show only icons.
        setButtonStyle(WebComponentsHelper.unwrap(openLookupScannerNameButton),
                "components/pickerfield/images/lookup-btn.png?1");
        setButtonStyle(WebComponentsHelper.unwrap(clearScannerNameButton),
                "components/pickerfield/images/clear-btn.png?1");

        openLookupScannerNameButton.setAction(new AbstractAction("openLookupScannerNameAction") {
            @Override
            public void actionPerform(Component component) {
                scannerLookupWindow =
                        (ScannerLookupWindow) SystemSettingsWindow.this.openWindow("scannerLookupName", WindowManager.OpenType.DIALOG);
                scannerLookupWindow.addListener(
                        actionId -> {
                            // Only a commit close copies the chosen scanner name into the field.
                            if (actionId.equals("commit")) {
                                String s = scannerLookupWindow.getDefaultScannerName();

                                scannerDefaultField.setEditable(true);
                                scannerDefaultField.setValue(s);
                                scannerDefaultField.setEditable(false);
                            }
                        });
            }

            @Override
            public String getCaption() {
                return "";
            }
        });

        clearScannerNameButton.setAction(new AbstractAction("clearScannerNameAction") {
            @Override
            public void actionPerform(Component component) {
                // Clears the name by setting null while the field is briefly editable.
                scannerDefaultField.setEditable(true);
                scannerDefaultField.setValue(null);
                scannerDefaultField.setEditable(false);
            }

            @Override
            public String getCaption() {
                return "";
            }
        });
    }

    protected void initADSynchronizationTab() {
        // The enabled flag drives both settings boxes and whether the time is required. The time
        // is required only when the flag is true.
        Boolean adSynchronizationEnabledValue = adSynchronizationConfig.getEnabled();
        adSynchronizationEnabled.setValue(adSynchronizationEnabledValue);
        adSynchronizationServerBox.setEnabled(adSynchronizationEnabledValue);
        adSynchronizationUserBox.setEnabled(adSynchronizationEnabledValue);
        adSynchronizationTime.setRequired(BooleanUtils.isTrue(adSynchronizationEnabledValue));

        adSynchronizationEnabled.addValueChangeListener(e -> {
            Boolean value = e.getValue();
            // A null value from the checkbox leaves the box state and requirement unchanged.
            if (value != null) {
                adSynchronizationServerBox.setEnabled(value);
                adSynchronizationUserBox.setEnabled(value);
                adSynchronizationTime.setRequired(value);
            }
        });

        // The user template is usable only when roles and groups are not synchronized from the
        // directory, and is then required.
        Boolean adSynchronizeRolesAndGroupsValue = adSynchronizationConfig.getSynchronizeRolesAndGroups();
        adSynchronizeRolesAndGroups.setValue(adSynchronizeRolesAndGroupsValue);
        adUserTemplate.setEnabled(!adSynchronizeRolesAndGroupsValue);
        if (BooleanUtils.isFalse(adSynchronizeRolesAndGroupsValue)) {
            adUserTemplate.setRequired(true);
            adUserTemplate.setRequiredMessage(getMessage("ADSynchronization.ADUserTemplate.requiredMessage"));
        }

        adSynchronizeRolesAndGroups.addValueChangeListener(e -> {
            Boolean value = e.getValue();
            if (value != null) {
                adUserTemplate.setEnabled(!value);
                if (BooleanUtils.isFalse(value)) {
                    adUserTemplate.setRequired(true);
                    adUserTemplate.setRequiredMessage(getMessage("ADSynchronization.ADUserTemplate.requiredMessage"));
                }
            }
        });

        // Language options are sorted by locale key through the TreeMap, with locale strings as
        // captions.
        Map<String, Locale> locales = configuration.getConfig(GlobalConfig.class).getAvailableLocales();
        TreeMap<String, String> options = new TreeMap<>();
        for (Map.Entry<String, Locale> entry: locales.entrySet()) {
            options.put(entry.getKey(), messages.getTools().localeToString(entry.getValue()));
        }
        adDefaultLanguage.setOptionsMap(options);

        adConnectionURL.setValue(adSynchronizationConfig.getConnectionURL());
        adSynchronizationGroupDN.setValue(adSynchronizationConfig.getSynchronizationGroupDN());
        adDomainName.setValue(adSynchronizationConfig.getDomainName());
        adSecurityPrincipal.setValue(adSynchronizationConfig.getSecurityPrincipal());
        adSecurityCredentials.setValue(adSynchronizationConfig.getSecurityCredentials());
        adNotificationEmail.setValue(adSynchronizationConfig.getNotificationEmail());
        // The time is parsed with the user's locale format, then with those of the other available
        // locales. Text that does not parse leaves the field empty.
        if (StringUtils.isNotBlank(adSynchronizationConfig.getSynchronizationTime())) {
            adSynchronizationTime.setValue(parseStoredTime(adSynchronizationConfig.getSynchronizationTime()));
        }
        adMaxAttemptsNumber.setValue(adSynchronizationConfig.getMaxAttemptsNumber());

        // The listener is registered before the value is set, so loading applies it when the value
        // changes; the explicit calls below cover the unchanged case.
        adGssEnabled.addValueChangeListener(e -> {
            Boolean value = e.getValue();
            if (value != null) {
                adGssRealm.setEnabled(value);
                adGssKdc.setEnabled(value);
                adGssRealm.setRequired(value);
                adGssKdc.setRequired(value);
            }
        });
        Boolean gssApiEnabled = adSynchronizationConfig.getGssApiEnabled();
        adGssEnabled.setValue(gssApiEnabled);
        adGssRealm.setValue(adSynchronizationConfig.getGssRealm());
        adGssKdc.setValue(adSynchronizationConfig.getGssKdc());
        adGssRealm.setEnabled(gssApiEnabled);
        adGssKdc.setEnabled(gssApiEnabled);
        adGssRealm.setRequired(gssApiEnabled);
        adGssKdc.setRequired(gssApiEnabled);

        // Access synchronization is always shown as checked and is not saved by
        // applyADSynchronizationSettings.
        adSynchronizeAccess.setValue(true);

        adSynchronizeAttributes.setValue(adSynchronizationConfig.getSynchronizeAttributes());
        adUserTemplate.setValue(adSynchronizationConfig.getUserTemplate());
        adDefaultPassword.setValue(adSynchronizationConfig.getDefaultPassword());
        adDefaultLanguage.setValue(adSynchronizationConfig.getDefaultLanguage());
        adCreateEmployee.setValue(adSynchronizationConfig.getCreateEmployee());

        initADMiddleNameAttribute();
    }

    protected void initADMiddleNameAttribute() {
        // Offers every enum value and hides the null option.
        adMiddleNameAttribute.setOptionsList(Arrays.asList(ActiveDirectoryMiddleNameAttribute.values()));
        adMiddleNameAttribute.setValue(adSynchronizationConfig.getMiddleNameAttribute());
        adMiddleNameAttribute.setNullOptionVisible(false);
    }

    /**
     * Loads the user by id. A null result is treated as a removed user.
     */
    protected boolean isUserRemoved(User user) {
        LoadContext loadContext = new LoadContext(User.class);
        loadContext.setId(user.getId());
        return dataManager.load(loadContext) == null;
    }

    protected void applyADSynchronizationSettings() {
        // Writes every directory sync field into the config, then updates the synchronization
        // scheduled task.
        adSynchronizationConfig.setEnabled(adSynchronizationEnabled.getValue());
        adSynchronizationConfig.setConnectionURL(adConnectionURL.getValue());
        adSynchronizationConfig.setSynchronizationGroupDN(adSynchronizationGroupDN.getValue());
        adSynchronizationConfig.setDomainName(adDomainName.getValue());
        adSynchronizationConfig.setSecurityPrincipal(adSecurityPrincipal.getValue());
        adSynchronizationConfig.setSecurityCredentials(adSecurityCredentials.getValue());
        adSynchronizationConfig.setNotificationEmail(adNotificationEmail.getValue());

        // The time is formatted with the current user's locale, so the stored text depends on who
        // saved it. initADSynchronizationTab parses it with that format or another locale's.
        String timeFormat = Datatypes.getFormatStrings(userSessionSource.getLocale()).getTimeFormat();
        adSynchronizationConfig.setSynchronizationTime(adSynchronizationTime.getValue() != null
                ? new SimpleDateFormat(timeFormat).format(adSynchronizationTime.getValue()) : "");
        adSynchronizationConfig.setMaxAttemptsNumber(adMaxAttemptsNumber.getValue());
        adSynchronizationConfig.setGssApiEnabled(adGssEnabled.getValue());
        // The GSS fields are untyped, so their values are cast to String.
        adSynchronizationConfig.setGssRealm((String) adGssRealm.getValue());
        adSynchronizationConfig.setGssKdc((String) adGssKdc.getValue());

        adSynchronizationConfig.setSynchronizeAttributes(adSynchronizeAttributes.getValue());
        adSynchronizationConfig.setSynchronizeRolesAndGroups(adSynchronizeRolesAndGroups.getValue());
        adSynchronizationConfig.setUserTemplate(adUserTemplate.getValue());
        adSynchronizationConfig.setDefaultPassword(adDefaultPassword.getValue());
        adSynchronizationConfig.setDefaultLanguage(adDefaultLanguage.getValue());
        adSynchronizationConfig.setCreateEmployee(adCreateEmployee.getValue());

        applyADMiddleNameAttribute();

        // Builds a cron with seconds first: 14:30 gives "0 30 14 * * *", a daily run. The time
        // field is required while synchronization is enabled, so it is not empty here.
        if (adSynchronizationConfig.getEnabled()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(adSynchronizationTime.getValue());
            scheduledTasksService.updateADScheduledTask(
                    "0 " + calendar.get(Calendar.MINUTE) + " " + calendar.get(Calendar.HOUR_OF_DAY) + " * * *",
                    adSynchronizationConfig.getEnabled());
        } else {
            // When synchronization is disabled, no cron is built and the service receives null
            // with the disabled flag.
            scheduledTasksService.updateADScheduledTask(null, adSynchronizationConfig.getEnabled());
        }
    }

    protected void applyADMiddleNameAttribute() {
        // The lookup hides its null option, so a value loaded from config is saved back as is.
        adSynchronizationConfig.setMiddleNameAttribute(adMiddleNameAttribute.getValue());
    }

    protected void loadFields(Map<String, Object> configParameters, Map<String, Object> configParametersWeb, Map<String, Object> configParametersPortal) {
        // Overlays values from the module maps onto the prefixed fields. A map is used only if it
        // is non-empty. A missing key rewrites the current value, where null becomes "false" for
        // checkboxes and "" otherwise, so an empty text field ends up as "" rather than null.
        boolean haveConfigParameters = (configParameters != null && configParameters.size() != 0);
        boolean haveConfigParametersWeb = (configParametersWeb != null && configParametersWeb.size() != 0);
        for (Component comp : getComponents()) {
            if (comp instanceof Field) {
                Field field = (Field) comp;
                Object prevValue = field.getValue() == null ? (field instanceof CheckBox ? "false" : "") : field.getValue();
                if (field.getId().contains("app_") && haveConfigParametersWeb) {
                    Object propertyValue = configParametersWeb.get(field.getId().replace("_", ".").substring(8));
                    setFieldValue(field, propertyValue == null ? prevValue.toString() : propertyValue.toString());

                } else if (field.getId().contains("appcore_") && haveConfigParameters) {
                    Object propertyValue = configParameters.get(field.getId().replace("_", ".").substring(12));
                    setFieldValue(field, propertyValue == null ? prevValue.toString() : propertyValue.toString());

                } else if (field.getId().contains("appportal_") && haveConfigParameters) {
                    Object propertyValue = configParametersPortal.get(field.getId().replace("_", ".").substring(14));
                    setFieldValue(field, propertyValue == null ? prevValue.toString() : propertyValue.toString());

                } else if (field.getId().contains("allmodules_") && haveConfigParameters) {
                    Object propertyValue = configParameters.get(field.getId().replace("_", ".").substring(15));
                    setFieldValue(field, propertyValue == null ? prevValue.toString() : propertyValue.toString());

                }
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="Extra methods">

    protected void putValueInConfigParams(Field field, Map<String, Object> map, int length, String nameTypeConfigParameters) {
        // Derives the key by dotting the id and dropping length characters. For keys containing
        // email, a key already in the map is always updated. An absent key is added only when the
        // field value differs from the core property, so an unchanged value is not copied into
        // another module's map. Other keys are always written.
        String key = field.getId().replace("_", ".").substring(length);
        if (key.contains("email")) {
            if (map.containsKey(key)) {
                putValue(field, map, key, nameTypeConfigParameters);
            } else
            if (field.getValue()!= null
                    && (field.getValue().toString()==null || !field.getValue().toString().equals(configPropertiesService.getCoreProperty(key))))
                 {
                putValue(field, map, key, nameTypeConfigParameters);
            }
        } else {
            putValue(field, map, key, nameTypeConfigParameters);
        }
    }

    protected void putValue(Field field, Map<String, Object> map, String key, String nameTypeConfigParameters) {
            // A null or empty value is stored as an empty string, so clearing a field writes an
            // empty property rather than removing the key.
            if(field.getValue() != null && !"".equals(field.getValue())) {
                    map.put(key, field.getValue().toString());
            } else {
                map.put(key, "");
            }
    }

    protected void setFieldValue(Field field, String value) {
        // Text inputs and lookups receive the string. Checkboxes get Boolean.valueOf, so only
        // "true" in any letter case gives true and null gives false. Other field types, such as
        // time fields, are left unchanged.
        if (field instanceof TextInputField || field instanceof LookupField) {
            field.setValue(value);
        } else if (field instanceof CheckBox) {
            field.setValue(Boolean.valueOf(value));
        }
    }

    protected Map<String, Object> getWarMessage() {
        // Checks three fields that must not be empty. Returns null when all are filled, otherwise
        // a map from field id to message. The message key is the property name plus .message:
        // appcore_eml_cuba_email_smtpPort gives cuba.email.smtpPort.message. A listed id missing
        // from the layout is not checked.
        Map<String, Object> emptyFields = new HashMap<>();
        List<String> cantBeEmptyList = Arrays.asList("app_url_cuba_connectionUrl",
                "appcore_eml_cuba_email_smtpPort",
                "appcore_oth_cuba_userSessionExpirationTimeoutSec"
        );

        for (Component comp : getComponents()) {
            if (comp instanceof Field) {
                Field field = (Field) comp;
                if (cantBeEmptyList.contains(field.getId())) {
                    if (field.getValue() == null || field.getValue().equals("")) {
                        String res = "";
                        if (field.getId().contains("app_")) {
                            res = getMessage(field.getId().replaceAll("_", ".").substring(8) + ".message");
                        } else if (field.getId().contains("appcore_")) {
                            res = getMessage(field.getId().replaceAll("_", ".").substring(12) + ".message");
                        }
                        emptyFields.put(field.getId(), res);
                    }
                }
            }
        }
        return emptyFields.isEmpty() ? null : emptyFields;
    }

    protected void initSignaturesFields() {
        // Edition 1 hides the signature option; applyCommonSettings still saves its value.
        if (licensingService.getEdition() == 1) {
            useSignature.setVisible(false);
        }
    }

    protected void initAppIntegrationSettings() {
        // With a licence, fills the integration fields and captions the tab with the integration
        // app name. Without one, removes the tab if present.
        TabSheet tabSheet = (TabSheet) SystemSettingsWindow.this.getComponent("tabsheet");
        if (licensingService.getAppIntegrationEnabled()) {
            if (integrationEnabled != null) {
                integrationEnabled.setValue(integrationConfig.getEnabled());
            }

            initIntegrationFields();

            if (tabSheet != null) {
                TabSheet.Tab appTab = tabSheet.getTab("appIntegration");
                appTab.setCaption(messages.formatMessage(getClass(), "appIntegration", integrationConfig.getIntegrationAppName()));
            }
        } else {
            if (tabSheet != null && tabSheet.getTab("appIntegration") != null) {
                tabSheet.removeTab("appIntegration");
            }
        }
    }

    protected void initIntegrationFields() {
        // Each component is null-checked, so an integration field missing from the layout is
        // skipped.
        if (fileAppIntegrationEnabled != null) {
            fileAppIntegrationEnabled.setValue(integrationConfig.getFileAppIntegrationEnabled());
        }
        if (throwExceptionOnInsertExistingEntity != null) {
            throwExceptionOnInsertExistingEntity.setValue(integrationConfig.getThrowExceptionOnInsertExistingEntity());
        }
        if (emailOnErrorEnabled != null) {
            emailOnErrorEnabled.setValue(integrationConfig.getEmailOnErrorEnabled());
        }
        if (integrationAppName != null) {
            integrationAppName.setValue(integrationConfig.getIntegrationAppName());
        }
        if (emailOnError != null) {
            emailOnError.setValue(integrationConfig.getEmailOnError());
        }
        if (exportFolder != null) {
            exportFolder.setValue(integrationConfig.getExportFolder());
        }
        if (exportFileName != null) {
            exportFileName.setValue(integrationConfig.getExportFileName());
        }
        if (exportResponseFileName != null) {
            exportResponseFileName.setValue(integrationConfig.getExportResponseFileName());
        }
        if (importFolder != null) {
            importFolder.setValue(integrationConfig.getImportFolder());
        }
        if (initImportFileName != null) {
            initImportFileName.setValue(integrationConfig.getInitImportFileName());
        }
        if (initResponseImportFileName != null) {
            initResponseImportFileName.setValue(integrationConfig.getInitResponseImportFileName());
        }
        if (importFileName != null) {
            importFileName.setValue(integrationConfig.getImportFileName());
        }
        if (importResponseFileName != null) {
            importResponseFileName.setValue(integrationConfig.getImportResponseFileName());
        }
    }

    // </editor-fold>

    protected void setButtonStyle(com.vaadin.ui.Button button, String styleName) {
        // Works on the underlying Vaadin button: sets a theme icon by resource path and adds the
        // thesis-paging style.
        button.setIcon(new ThemeResource(styleName));
        button.addStyleName("thesis-paging");
    }

    public CardType getDocType() {
        // Loads the simple document card type with the edit view. Its name parameterizes the
        // document kind datasource.
        LoadContext<CardType> ctx = new LoadContext<>(CardType.class);
        ctx.setId(ThesisConstants.DOC_TYPE_SIMPLE_DOC_ID);
        ctx.setView("edit");

        return AppBeans.get(DataService.class).load(ctx);
    }

    public void initAppIntegration() {

        // Saves the settings as OK does but keeps the window open. It then runs the initial import
        // in the background with the configured timeout and shows the returned text in a
        // confirmation dialog. A validation or empty-field failure stops before anything is saved.
        AppIntegrationConfig appIntegrationConfig = configuration.getConfigCached(AppIntegrationConfig.class);

        if (!validateAll()) {
            return;
        }

        Map<String, Object> emptyFields = SystemSettingsWindow.this.getWarMessage();
        if (emptyFields == null) {
            // Saving comes first, so the import runs with the settings just entered.
            doOk();

            BackgroundTask<Void, String> task = new BackgroundTask<Void, String>(
                    appIntegrationConfig.getInitTaskTimeout(), this) {
                @Override
                public String run(TaskLifeCycle<Void> taskLifeCycle) {
                    return appIntegrationService.initImportChangesSetFromFile();
                }

                @Override
                public void done(String result) {
                    showOptionDialog(
                            messages.getMessage(SystemSettingsWindow.class, "initTaskMessageTitle"),
                            messages.formatMessage(SystemSettingsWindow.class, "initTaskMessageBody", result),
                            MessageType.CONFIRMATION,
                            new Action[]{new DialogAction(DialogAction.Type.OK) {
                                // The dialog's OK button only closes the dialog.
                                @Override
                                public void actionPerform(Component component) {
                                }
                            }}
                    );
                }
            };
            BackgroundWorkWindow.show(task, messages.getMessage(SystemSettingsWindow.class, "backgroundWindowText"), " ", false);

        } else {
            StringBuilder sb = new StringBuilder();
            for (Object str : emptyFields.values()) {
                sb.append(str).append("<br/>");
            }
            showNotification(getMessage("attention.message"), sb.toString(), NotificationType.TRAY);
        }
    }

    protected void initServiceDeskTab() {
        // Ensures the cron key exists in the core map, taking the live core property when the file
        // lacks it, because the interval below is read from the map.
        if (!configParametersApp.containsKey("scheduling.serviceDeskController.mailCheckCron")) {
            configParametersApp.put("scheduling.serviceDeskController.mailCheckCron",
                    configPropertiesService.getCoreProperty("scheduling.serviceDeskController.mailCheckCron"));
        }

        ServiceDeskControllerConfig config = configuration.getConfigCached(ServiceDeskControllerConfig.class);
        serviceDeskControllerEnableCB.addValueChangeListener(e -> {
            Boolean value = e.getValue();
            boolean enabled = value != null && value;
            serviceDeskControllerConnectionSettingsGB.setEnabled(enabled);
        });

        boolean controllerEnabled = config.getEnabled();
        serviceDeskControllerEnableCB.setValue(controllerEnabled);
        serviceDeskControllerConnectionSettingsGB.setEnabled(controllerEnabled);

        serviceDeskControllerHostTB.setValue(config.getMailHost());
        serviceDeskControllerProtocolTB.setValue(config.getProtocol());
        serviceDeskControllerPortTB.setValue(config.getPort());
        serviceDeskControllerEmailAddressTB.setValue(config.getEmailAddress());
        serviceDeskControllerUserNameTB.setValue(config.getUserName());
        serviceDeskControllerPassTB.setValue(config.getPass());
        serviceDeskControllerTaskPatternLF.setValue(config.getTaskPattern());
        serviceDeskControllerStartTaskImmediatelyCB.setValue(config.getStartProcessImmediately());
        serviceDeskAdditionalTB.setValue(config.getAdditional());
        // the stored value is in seconds, the field shows minutes
        Integer mailCheckInterval = (Integer.valueOf((String) configParametersApp.get("scheduling.serviceDeskController.mailCheckCron"))) / 60;
        // Integer division truncates: 300 seconds shows 5 and 90 shows 1.
        serviceDeskControllerIntervalTF.setValue(mailCheckInterval.toString());

        serviceDeskControllerErrorNotificationEmailTF.setValue(config.getErrorNotificationEmail());

        // The listener is added after the value is set, so only user edits mark the screen as
        // changed. The field is registered for the restart notice.
        addValueChangeStateListener("serviceDeskControllerIntervalTF");
    }

    /**
     * Converts minutes back to seconds (5 gives "300") and puts the result into the core map copy.
     * It then saves the other fields into the config and updates the mail check task with the
     * seconds and the enabled flag. Non-numeric interval text throws.
     */
    protected void applyServiceDeskControllerSettings(Map<String, Object> coreAppProperties) {
        ServiceDeskControllerConfig config = configuration.getConfigCached(ServiceDeskControllerConfig.class);
        Integer cronInt = Integer.valueOf(serviceDeskControllerIntervalTF.getValue()) * 60;
        coreAppProperties.put("scheduling.serviceDeskController.mailCheckCron", String.valueOf(cronInt));

        config.setMailHost(serviceDeskControllerHostTB.getValue());
        config.setProtocol(serviceDeskControllerProtocolTB.getValue());
        config.setPort(serviceDeskControllerPortTB.getValue());
        config.setEmailAddress(serviceDeskControllerEmailAddressTB.getValue());
        config.setUserName(serviceDeskControllerUserNameTB.getValue());
        config.setPass(serviceDeskControllerPassTB.getValue());
        config.setTaskPattern(serviceDeskControllerTaskPatternLF.getValue());
        config.setStartProcessImmediately(serviceDeskControllerStartTaskImmediatelyCB.getValue());
        config.setAdditional(serviceDeskAdditionalTB.getValue());
        config.setErrorNotificationEmail(serviceDeskControllerErrorNotificationEmailTF.getValue());
        config.setEnabled(serviceDeskControllerEnableCB.getValue());
        // The upload limit is read fresh from the client config, which applyCommonSettings updated
        // earlier in doOk.
        ClientConfig clientConfig = configuration.getConfig(ClientConfig.class);
        int maxUploadSizeMb = clientConfig.getMaxUploadSizeMb();
        config.setMaxUploadFileSizeMb(maxUploadSizeMb);
        scheduledTasksService.updateServiceDeskCheckMailScheduledTask(cronInt, config.getEnabled());
    }

    protected void initBankLoadingFields() {
        // The checkbox is checked only when the stored flag is true; null counts as false.
        bankLoadingEnabled.setValue(BooleanUtils.isTrue(bankLoaderConfig.getEnabledBankLoaderServiceAutoUpdate()));
        bankLoadingTime.setShowSeconds(false);
        if (StringUtils.isNotBlank(bankLoaderConfig.getBankLoaderServiceAutoUpdateTime())) {
            bankLoadingTime.setValue(parseStoredTime(bankLoaderConfig.getBankLoaderServiceAutoUpdateTime()));
        }
    }

    /**
     * Tries the user's locale time format first, then each available locale's, skipping locales
     * without format strings. A result is accepted only when the whole text is consumed, so
     * "14:30" must fully match a pattern. Returns null when no format fits, which leaves the time
     * field empty.
     */
    protected Date parseStoredTime(String text) {
        List<Locale> locales = new ArrayList<>();
        locales.add(userSessionSource.getLocale());
        locales.addAll(configuration.getConfig(GlobalConfig.class).getAvailableLocales().values());
        for (Locale locale : locales) {
            if (Datatypes.getFormatStrings(locale) == null) {
                continue;
            }
            String timeFormat = Datatypes.getFormatStrings(locale).getTimeFormat();
            ParsePosition position = new ParsePosition(0);
            Date date = new SimpleDateFormat(timeFormat).parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    protected void applyBankLoadingSettings() {
        boolean enabled = bankLoadingEnabled.getValue();
        bankLoaderConfig.setEnabledBankLoaderServiceAutoUpdate(enabled);
        String timeFormat = Datatypes.getFormatStrings(userSessionSource.getLocale()).getTimeFormat();
        Date loadingTime = bankLoadingTime.getValue();
        // An empty time is stored as "00:00"; otherwise it is formatted with the current user's
        // locale.
        bankLoaderConfig.setBankLoaderServiceAutoUpdateTime(loadingTime != null ? new SimpleDateFormat(timeFormat).format(loadingTime) : "00:00");
        // Moves the chosen time onto today's date from the time source, so 06:15 becomes today at
        // 06:15; that date goes to the scheduled task. Without a time, null is passed.
        if (loadingTime != null) {
            Calendar calendarTime = Calendar.getInstance();
            Calendar calendarDate = Calendar.getInstance();
            calendarTime.setTime(loadingTime);
            calendarDate.setTime(timeSource.currentTimestamp());
            calendarTime.set(Calendar.YEAR, calendarDate.get(Calendar.YEAR));
            calendarTime.set(Calendar.MONTH, calendarDate.get(Calendar.MONTH));
            calendarTime.set(Calendar.DAY_OF_MONTH, calendarDate.get(Calendar.DAY_OF_MONTH));
            loadingTime = calendarTime.getTime();
            // The started flag is set only when loading is enabled with a time, and is never
            // cleared here.
            if (enabled) {
                bankLoaderConfig.setEnabledBankLoaderServiceStarted(true);
            }
        }
        scheduledTasksService.updateBankLoadingScheduledTask(loadingTime, enabled);
    }

    protected void applyManualsSettings() {
        // Cast to primitive, so the checkbox must hold a value here.
        boolean hideStandardManualsValue = (boolean) hideStandardManuals.getValue();
        manualConfig.setHideStandardManuals(hideStandardManualsValue);
    }

    protected void updateContactPersonsInitialFirst() {
        // Loads contact persons whose initials-first flag differs from the option or is unset. For
        // each, it sets the flag and rebuilds the name with the chosen pattern, then commits all
        // of them in one batch. When nothing is loaded, nothing is committed.
        boolean isInitialsFirst = isPersonInitialsFirst.getValue();
        // Initials-first uses a fixed pattern; otherwise the application's full name pattern
        // applies.
        String pattern = isInitialsFirst ?
                "{F|. }{M|. }{LL|}" :
                AppContext.getProperty("cuba.user.fullNamePattern");

        LoadContext contactPersonLoadContext = new LoadContext<>(ContactPerson.class);
        contactPersonLoadContext
                .setQueryString("select cp from df$ContactPerson cp " +
                        "where cp.initialsFirst <> :initialsFirstParameter " +
                        "or cp.initialsFirst is null")
                .setParameter("initialsFirstParameter", isInitialsFirst);
        contactPersonLoadContext.setView("edit");

        List<? extends ContactPerson> contactPersonsToUpdate = dataService.loadList(contactPersonLoadContext);

        if (CollectionUtils.isNotEmpty(contactPersonsToUpdate)) {
            for (ContactPerson contactPerson : contactPersonsToUpdate) {
                try {
                    contactPerson.setInitialsFirst(isInitialsFirst);
                    contactPerson.setName(UserUtils.formatName(pattern, contactPerson.getFirstName(),
                            contactPerson.getLastName(), contactPerson.getMiddleName()));
                } catch (ParseException ex) {
                    // A parse failure is logged with the person's id and the name is blanked. The
                    // person is still committed with the new flag.
                    String errorMessage = String.format("Contact person with '%s' id can not be updated",
                            contactPerson.getId());
                    log.error(errorMessage, ex);
                    contactPerson.setName("");
                }
            }

            CommitContext commitContext = new CommitContext(contactPersonsToUpdate);
            dataService.commit(commitContext);
        }
    }
}
