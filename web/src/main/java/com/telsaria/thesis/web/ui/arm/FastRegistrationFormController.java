/*
 * Runs a registration screen for Doc cards in three modes: a single fast registration, a stream
 * mode that steps through reserved numbers in the SCAN state, and a single stream mode that gets
 * one reserved number as a parameter. init reads the mode and wires the buttons and listeners.
 * setItem then builds the office data, hands the office widgets to
 * FastRegistrationOfficeDataFrameImpl and copies any reserved number into the form. applySettings
 * restores the saved office kind and template. The register button runs doCommit,
 * continueRegistration, makeRegistration, sendToResolution, commitCard and
 * updateReservationNumber, and reInitializeForm then loads a fresh item into the same window.
 * Mutable fields such as docTemplate, currentResevationNumber, docOfficeData and externalCardAcl
 * are shared across these steps, and boolean flags mute listeners while values change in code.
 */
package com.telsaria.thesis.web.ui.arm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesUtils;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.entity.CategoryAttributeValue;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.Dialogs;
import com.telsaria.cuba.gui.Notifications;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.backgroundwork.BackgroundWorkProgressWindow;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ComponentContainer;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.FieldGroup;
import com.telsaria.cuba.gui.components.FileMultiUploadField;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.GroupBoxLayout;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.RuntimePropertiesFrame;
import com.telsaria.cuba.gui.components.ScrollBoxLayout;
import com.telsaria.cuba.gui.components.SplitPanel;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Validatable;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.gui.data.DynamicAttributesEntity;
import com.telsaria.cuba.gui.data.RuntimePropsDatasource;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.cuba.gui.screen.StandardCloseAction;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.cuba.gui.upload.FileUploading;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebFieldGroup;
import com.telsaria.thesis.core.app.CardSecurityService;
import com.telsaria.thesis.core.app.DefaultProcActorsService;
import com.telsaria.thesis.core.app.NumerationService;
import com.telsaria.thesis.core.app.OfficeDataService;
import com.telsaria.thesis.core.app.OrgStructureService;
import com.telsaria.thesis.core.app.ProcessInfoService;
import com.telsaria.thesis.core.app.ReservationNumberService;
import com.telsaria.thesis.core.app.RuntimePropertiesService;
import com.telsaria.thesis.core.app.ThesisUserSettingService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.config.StreamRegistrationConfig;
import com.telsaria.thesis.core.entity.CardAcl;
import com.telsaria.thesis.core.entity.CardType;
import com.telsaria.thesis.core.entity.ContactPerson;
import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocCategory;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.DocOfficeDataAddressee;
import com.telsaria.thesis.core.entity.DocReceivingMethod;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.core.entity.NumeratorType;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.ReservationNumber;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.TsCardRole;
import com.telsaria.thesis.core.entity.defaultactor.TsDefaultProcActor;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.thesis.core.enums.ReservNumberState;
import com.telsaria.thesis.core.global.RecognitionReservationNumberResult;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.thesis.gui.app.DocumentCopySupport;
import com.telsaria.thesis.gui.processaction.doc.DefaultDocAccessData;
import com.telsaria.thesis.gui.processaction.doc.DocAccessData;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.telsaria.thesis.web.ui.docoffice.basic.AddresseesFrame;
import com.telsaria.thesis.web.ui.docoffice.basic.OfficeDataFrameImpl;
import com.telsaria.thesis.web.ui.docoffice.basic.StreamRegistrationOfficeDataFrame;
import com.telsaria.thesis.web.ui.forms.validators.Validator;
import com.telsaria.thesis.web.ui.tools.AssistantIntegrationExecutor;
import com.telsaria.thesis.web.ui.tools.AttachmentTypeTools;
import com.telsaria.thesis.web.ui.tools.ContractorLookupTools;
import com.telsaria.thesis.web.ui.tools.DocKindTools;
import com.telsaria.thesis.web.ui.tools.ScanningActionsTools;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Editor for Doc that also serves as the office-data frame. FastRegistrationOfficeDataFrameImpl is
 * built with this instance and calls back through getDoc, getDocOfficeData,
 * getCurrentReservationNumber and the other interface methods at the end of the class.
 */
public class FastRegistrationFormController extends AbstractEditor<Doc>
        implements StreamRegistrationOfficeDataFrame<DocOfficeData> {

    /**
     * A value passed as MODE. In MODE_STREAM the reserved number is loaded by its index among
     * scanned numbers. Any mode other than MODE_FASTREG enables the reserved-number paths
     * throughout the class.
     */
    public static final String MODE_STREAM = "stream";
    public static final String MODE_FASTREG = "fastreg";
    /**
     * In this mode the reserved number comes from the "resNum" parameter. The window closes after
     * commit instead of reinitialising, and a failed number update does not reopen it.
     */
    public static final String MODE_STREAM_SINGLE = "stream_single";
    /**
     * Action id for reopen and reInitializeForm. Any id other than "commit" makes reInitializeForm
     * clear only the pending commit lists of nested datasources, not their contents.
     */
    public static final String CANCEL_CLOSE_ACTION = "cancel";

    /**
     * When getProcRoleByProc gets this code, it leaves the role-code condition out of its query
     * and returns every role of the process.
     */
    public static final String ALL_ROLE = "all";

    /**
     * Stays true until applySettings or a template fill ends. While it is true, the doc kind
     * change listener ignores changes and fillFromTemplateAction does not clear the card first.
     */
    @WindowParam
    protected Boolean isFirstStart = false;
    /**
     * Its name selects the metaclass of every new item in createNewItem. The same name is the doc
     * type filter when the doc kind list is refreshed.
     */
    @WindowParam
    protected CardType docType;
    @Inject
    protected CheckBox sendOnResolution;
    @Inject
    protected TextField<String> incomeNo;
    @Inject
    protected TextField<String> outcomeNo;
    @Inject
    protected TextArea<String> commentText;
    @Inject
    protected DateField<Date> incomeDate;
    @Inject
    protected DateField<Date> outcomeDate;
    @Inject
    protected LookupField<User> headField;
    @Inject
    protected LookupPickerField<ContactPerson> officeSignedBy;
    @Inject
    protected LookupPickerField<ContactPerson> officeExecutor;
    @Inject
    protected LookupPickerField<Employee> employeeExecutor;
    @Inject
    protected LookupPickerField<DocCategory> docCategory;
    @Inject
    protected LookupField<DocReceivingMethod> receivingMethod;
    @Inject
    protected PickerField<OfficeFile> officeFile;
    @Inject
    protected PickerField<Doc> responseToDoc;
    @Inject
    protected LookupPickerField<Correspondent> sender;
    @Inject
    protected Label<String> doubleRegistration;
    @Inject
    protected Label<String> useTemplateLabel;
    @Inject
    protected Label<String> numerator;
    @Inject
    protected Button docNumButton;
    @Inject
    protected Button registerButton;
    @Inject
    protected Button cleanButton;
    @Inject
    protected SplitPanel mainSplit;
    @Inject
    protected GroupBoxLayout additional;
    @Inject
    protected GridLayout additionalGrid;
    @Inject
    protected ScrollBoxLayout scrollbox;
    @Inject
    protected ArmAttachmentFrame armAttachmentFrame;
    @Inject
    protected RuntimePropertiesFrame runtimePropertiesFrame;
    @Inject
    protected AddresseesFrame<DocOfficeData> addresseesFrame;
    @Inject
    protected BoxLayout resolutionBox;

    @Inject
    protected BoxLayout streamRegistrationBox;
    @Inject
    protected Button streamScanningButton;
    @Inject
    protected FileMultiUploadField streamFilesButton;
    @Inject
    protected Button prevReservationNumber;
    @Inject
    protected Label<String> infoReservationNumber;
    @Inject
    protected Button nextReservationNumber;
    @Inject
    protected Label<String> docOfficeDocKindLabel;
    /**
     * Bound by component id instead of the field name. Its value is saved per doc kind, and it is
     * kept in docOfficeDocKind so the next item starts with the same kind.
     */
    @Named("docOfficeDocKind")
    protected LookupField<DocOfficeDocKind> docOfficeDocKindField;

    @Inject
    protected LookupPickerField<SimpleDoc> fromTemplateLookupPickerField;

    @Inject
    protected OfficeDataService officeDataService;
    @Inject
    protected CardSecurityService cardSecurityService;
    @Inject
    protected ProcessInfoService processInfoService;

    @Inject
    protected Datasource<Doc> cardDs;
    @Inject
    protected CollectionDatasource employeeDs;
    @Inject
    protected CollectionDatasource<DocKind, UUID> docKindDs;
    @Inject
    protected CollectionDatasource<Department, UUID> departmentsDs;
    @Inject
    protected CollectionDatasource userDs;
    @Inject
    protected Datasource<DocOfficeData> docOfficeDataDs;
    @Inject
    protected CollectionDatasource<DocOfficeDataAddressee, UUID> docOfficeDataAddresseesDs;
    @Inject
    protected CollectionDatasource<CardRole, UUID> cardRolesDs;
    @Inject
    protected CollectionDatasource<CardProc, UUID> cardProcDs;
    @Inject
    protected CollectionDatasource<SimpleDoc, UUID> docTemplateDs;

    @Inject
    protected FileUploading fileUploading;
    @Inject
    protected NumerationService numerationService;
    @Inject
    protected DataService dataService;
    @Inject
    protected ClientConfiguration configuration;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected Metadata metadata;
    @Inject
    protected OrgStructureService orgStructureService;
    @Inject
    protected RuntimePropertiesService runtimePropertiesService;
    @Inject
    protected ReservationNumberService reservationNumberService;
    @Inject
    protected DataSupplier supplier;
    @Inject
    protected FileStorageService fileStorageService;
    @Inject
    protected LookupPickerField organization;
    @Inject
    protected UserSession userSession;
    @Inject
    protected WfService wfService;
    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected DocumentCopySupport documentCopySupport;
    @Inject
    protected StreamRegistrationConfig streamRegistrationConfig;
    @Inject
    protected ThesisUserSettingService thesisUserSettingService;
    @Inject
    protected ScanningActionsTools scanningActionsTools;
    @Inject
    protected DefaultProcActorsService defaultProcActorsService;
    @Inject
    protected AttachmentTypeTools attachmentTypeTools;
    @Inject
    protected DocKindTools docKindTools;
    @Inject
    protected ContractorLookupTools contractorLookupTools;

    @Inject
    protected LookupField<DocKind> docKind;

    /**
     * Created lazily by initDocOfficeData and linked to the doc in both directions.
     * initForReInitializeForm sets it to null so that the next setItem builds a new one for the
     * new item.
     */
    protected DocOfficeData docOfficeData;
    protected DocAccessData<Doc> accessData;

    /**
     * Created on the first setItem only. Later items reuse it after the doc and office data are
     * swapped in, so anything it registered on the first call stays in place.
     */
    protected FastRegistrationOfficeDataFrameImpl implementation;

    protected boolean editable = true;

    /**
     * True while cleanCard or fillDocFieldsFromTemplate change values in code. The doc kind
     * listener checks it, so those changes do not trigger a reopen.
     */
    protected boolean cleanForm = false;

    protected boolean applyingDefaultTemplate = false;

    /**
     * Mirrors the send-on-resolution checkbox. It decides whether sendToResolution builds roles,
     * whether commitCard starts the process, and which wording the success notification uses.
     */
    protected boolean sendToResolutionCheck = false;
    /**
     * Turned off by cleanTemplate while it clears the picker, so that clearing does not call
     * fillFromTemplateAction.
     */
    protected boolean fromTemplateLookupPickerFieldListenerWorks = true;
    /**
     * Set to false by reInitializeForm around setItem. Office kind changes caused by loading the
     * new item then do not reload the template list or clear the chosen template.
     */
    protected boolean needToReloadTemplates = true;

    /**
     * Set to false around super.setItem, so binding a new item does not reset the checkbox or
     * overwrite the saved office kind setting.
     */
    protected boolean docOfficeDocKindFieldListenersEnabled = true;

    protected String mode;
    /**
     * Holds the text built by the last isValid call. doCommit reads it through getMessage() when
     * validation fails.
     */
    protected String message;

    /**
     * docTemplate is the template in use now. docTemplateFromSettings is the one last saved by
     * saveTemplateSettings, and reInitializeForm restores it for the next document.
     */
    protected SimpleDoc docTemplate;
    protected SimpleDoc docTemplateFromSettings;

    /**
     * countScanNumber is the number of reserved numbers in the SCAN state. indexStreamDocument is
     * the 1-based position shown as "index of count" and used to fetch the current number.
     */
    protected Integer countScanNumber;
    protected Integer indexStreamDocument;

    protected DocOfficeDocKind docOfficeDocKind;

    /**
     * In MODE_STREAM this is loaded by index. In MODE_STREAM_SINGLE it comes from the "resNum"
     * parameter. In fast registration it stays null unless set through another path.
     */
    protected ReservationNumber currentResevationNumber;

    /**
     * Extra checks run by doCommit after the required-field check. A failure does not block
     * registration; it only asks the user to confirm.
     */
    protected Set<Validator> validators = new HashSet<>();

    /**
     * Sets the order of required-field messages in isValid. Component ids not in this list get
     * index -1, so they sort before every listed id.
     */
    protected String[] orderNotification = {
            "outcomeNo", "outcomeDate", "sender", "incomeNo", "incomeDate", "owner",
            "department", "contractor", "docCategory", "receivingMethod", "responseToDoc"
    };

    /**
     * Access entries copied from the template by fillAclList. beforeCommit points them at the new
     * doc and adds them to the commit, and afterCommit empties the list.
     */
    protected List<CardAcl> externalCardAcl = new ArrayList<>();

    @Override
    public void init(Map<String, Object> params) {
        // The parameter is removed before super.init, so the base editor never receives it.
        params.remove("DISABLE_AUTO_REFRESH");

        // Only the first init sets this flag. initForReInitializeForm replaces the context
        // parameters without it, so the listeners guarded by it are registered once per window and
        // not again on each reinitialisation.
        params.put("needToInitDsAndListeners", true);

        addExcludedDocKindsParam(params);

        super.init(params);
        setShowSaveNotification(false);

        // The property is read as a string. parseBoolean returns false for a missing or
        // unrecognised value, so the office file field stays optional.
        if (Boolean.parseBoolean(AppContext.getProperty("docflow.officeFileRequired"))) {
            officeFile.setRequired(true);
            officeFile.setRequiredMessage(getMessage("officeFileMsg"));
        }
        // Reports a duplicate number unless the number is a reserved one. Outgoing docs show their
        // outcome number in the message and every other kind shows the income number.
        addValidator(new Validator() {
            @Override
            public void validate() throws ValidationException {
                if (implementation.isDuplicateDocNo() && !implementation.isReservationNumber()) {
                    Doc doc = getItem();
                    String duplicateDocNum = doc.getDocOfficeDocKind() == DocOfficeDocKind.OUTCOME
                            ? doc.getOutcomeNo()
                            : doc.getIncomeNo();
                    throw new ValidationException(messages.formatMessage(getClass(), "duplicateDocNum.body", duplicateDocNum));
                }
            }
        });
        initRegistrationButton();

        // The mode must be known before initCleanButton reads it to choose the clean button
        // caption and action. In stream modes this call also loads the reserved number that
        // setItem later uses.
        processScreenParameters(params);

        refreshUserDs();
        initSendOnResolutionCheckBox();
        initDocOfficeDocKindFieldListener();
        addCommitListener();
        initCleanButton();
        // The item is taken from the ITEM window parameter, and the access rules are built for
        // that document.
        applyAccessData((Doc) params.get("ITEM"));
        initFromTemplateLookupPickerField();
    }

    protected void addExcludedDocKindsParam(Map<String, Object> params) {
        docKindTools.addExcludedDocKindsParam(params);
    }

    /**
     * With no MODE parameter the screen runs in fast registration. Stream modes start at index 1
     * unless indexStream is given, then load the scanned count and set up the paging widgets.
     * MODE_STREAM also adds the configured default addressee to the parameters.
     */
    protected void processScreenParameters(Map<String, Object> params) {
        if (params.containsKey("MODE")) {
            mode = (String) params.get("MODE");
        } else
            mode = MODE_FASTREG;

        if (!mode.equals(MODE_FASTREG)) {
            if (params.containsKey("indexStream"))
                indexStreamDocument = (Integer) params.get("indexStream");
            else
                indexStreamDocument = 1;
            loadScanNumber(params);
            initStreamRegistration(params);
        }

        if (MODE_STREAM.equals(mode)) {
            params.put("defaultAddressee", streamRegistrationConfig.getAddresseeDefault());
        }
    }

    protected void loadScanNumber(Map<String, Object> params) {
        // Counts every reserved number currently in the SCAN state. initStreamRegistration uses
        // this count to clamp the index and to enable the paging buttons.
        countScanNumber = reservationNumberService.getCountNumberByState(ReservNumberState.SCAN);
    }

    protected void initRegistrationButton() {
        registerButton.setAction(new AbstractAction("register") {
            @Override
            public void actionPerform(Component component) {
                doRegisterAction();
            }
        });
    }

    /**
     * In stream modes the reserved number is reloaded first. If it was deleted or its state
     * changed since it was loaded, the form closes and an optimistic lock warning is shown instead
     * of committing.
     */
    protected void doRegisterAction() {
        if (!mode.equals(MODE_FASTREG) && checkNumberWasUsed()) {
            close("close", true);
            showNotification(getMessage("optimisticLock"), NotificationType.WARNING);
            return;
        }
        doCommit();
    }

    protected void initFromTemplateLookupPickerField() {
        // Choosing a template in the picker stores it and fills the card from it. While
        // cleanTemplate clears the picker, the flag stops this listener from running.
        fromTemplateLookupPickerField.addValueChangeListener(e -> {
            if (fromTemplateLookupPickerFieldListenerWorks) {
                docTemplate = e.getValue();
                fillFromTemplateAction();
            }
        });

        // The refresh action reloads the current template from the database and fills the card
        // from it again. It picks up edits made to the template since it was chosen.
        Action refreshFromTemplateAction = new AbstractAction("refreshFromTemplate") {
            @Override
            public void actionPerform(@Nonnull Component component) {
                fillFromTemplateAction();
            }
        };
        refreshFromTemplateAction.setIcon("icons/refresh.png");
        fromTemplateLookupPickerField.addAction(refreshFromTemplateAction);
    }

    /**
     * Office fields can be edited only on a doc that is not a version of another doc, and only by
     * an administrator or a user in the doc_initiator or doc_secretary role.
     */
    public boolean getDocOfficeEditable(Doc card) {
        return card.getVersionOf() == null &&
                (userSessionTools.isCurrentUserAdministrator()
                        || userSessionTools.isCurrentUserInRole("doc_initiator")
                        || userSessionTools.isCurrentUserInRole("doc_secretary"));
    }

    protected void initStreamRegistration(Map<String, Object> params) {
        if (armAttachmentFrame != null) {
            armAttachmentFrame.setVisibleButtonBox(false);
        }

        docOfficeDocKindLabel.setVisible(false);
        docOfficeDocKindField.setVisible(false);
        streamRegistrationBox.setVisible(true);

        // The paging buttons are unwrapped to their Vaadin components so that the "<" and ">"
        // captions and the paging style can be set directly.
        setButtonStyle((com.vaadin.ui.Button) WebComponentsHelper.unwrap(prevReservationNumber), "<");
        setButtonStyle((com.vaadin.ui.Button) WebComponentsHelper.unwrap(nextReservationNumber), ">");
        initCubaMultiUploadButtonStyle();
        if (BooleanUtils.isTrue((Boolean) params.get("needToInitDsAndListeners"))) {
            // After a batch of uploads, each file is put into storage and its descriptor is
            // collected. The upload list is then cleared and the collected files go to recognition
            // as one batch.
            streamFilesButton.addQueueUploadCompleteListener(event -> {
                Map<UUID, String> uploadMap = streamFilesButton.getUploadsMap();
                ArrayList<FileDescriptor> files = new ArrayList<>();

                // A file is added to the list even when its descriptor is null, and
                // startRecognitionTask will throw on a null entry. A file whose storing failed
                // is reported to the user and left out of the list.
                for (Map.Entry<UUID, String> entry : uploadMap.entrySet()) {
                    UUID fileId = entry.getKey();
                    FileDescriptor fd = fileUploading.getFileDescriptor(fileId, entry.getValue());
                    try {
                        if (fd != null) {
                            fileUploading.putFileIntoStorage(fileId, fd);
                        }
                        files.add(fd);
                    } catch (FileStorageException e) {
                        showNotification(e.getMessage(), NotificationType.ERROR);
                    }
                }
                streamFilesButton.clearUploads();
                startRecognitionTask(files);
            });
        }

        docNumButton.setVisible(false);
        // Moves the index back by one and rebuilds the form, which then loads the reserved number
        // at the new position.
        prevReservationNumber.setAction(new AbstractAction("openLookupScannerNameAction") {
            @Override
            public void actionPerform(@Nonnull Component component) {
                indexStreamDocument--;
                restartAfterRecognitionQR();
            }

            @Override
            public String getCaption() {
                return "";
            }
        });

        // Moves the index forward by one and rebuilds the form at that position.
        nextReservationNumber.setAction(new AbstractAction("clearScannerNameAction") {
            @Override
            public void actionPerform(@Nonnull Component component) {
                indexStreamDocument++;
                restartAfterRecognitionQR();
            }

            @Override
            public String getCaption() {
                return "";
            }
        });

        // Clamps the index to the count. For example, a count of 2 with indexStream 4 sets the
        // index to 2 and shows "2 of 2".
        if (countScanNumber.compareTo(indexStreamDocument) < 0) {
            indexStreamDocument = countScanNumber;
        }
        // With no scanned numbers, the title shows the not-recognised message and both paging
        // buttons are hidden.
        if (countScanNumber == 0) {
            infoReservationNumber.setValue(getMessage("indexTitleNotRec"));
            nextReservationNumber.setVisible(false);
            prevReservationNumber.setVisible(false);
        } else {
            infoReservationNumber.setValue(String.format(getMessage("indexTitle"),
                    indexStreamDocument,
                    countScanNumber));

            // At the edges the paging buttons are disabled. With a count of 3 and index 3, next is
            // disabled; with index 1, previous is disabled. With a count of 1 both are disabled.
            if (indexStreamDocument.equals(countScanNumber))
                nextReservationNumber.setEnabled(false);
            if (indexStreamDocument == 1)
                prevReservationNumber.setEnabled(false);
        }

        // MODE_STREAM fetches the number at the current index. With none to fetch, register and
        // clean are disabled. The single stream mode takes the number from the parameters and
        // hides the paging box.
        if (mode.equals(MODE_STREAM)) {
            if (countScanNumber != 0) {
                currentResevationNumber = reservationNumberService.getScanNumber(indexStreamDocument);
            } else {
                registerButton.setEnabled(false);
                cleanButton.setEnabled(false);
            }
        } else {
            currentResevationNumber = (ReservationNumber) params.get("resNum");
            streamRegistrationBox.setVisible(false);
        }

        // The scan action returns scanned files in the "scannedFiles" parameter. A non-empty list
        // starts the same recognition flow as uploaded files.
        streamScanningButton.setAction(
                scanningActionsTools.createStreamScanAction(
                        (Window) getFrame(),
                        new AssistantIntegrationExecutor() {
                            @Override
                            public void execute(Map<String, Object> params) {
                                List<FileDescriptor> files = (List<FileDescriptor>) params.get("scannedFiles");
                                if (CollectionUtils.isNotEmpty(files)) {
                                    startRecognitionTask(files);
                                }
                            }
                        },
                        getScanningActionParams()));
    }

    /**
     * Parameters for the scan action: the "mode" value plus the attachment types excluded by
     * attachmentTypeTools.
     */
    protected Map<String, Object> getScanningActionParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("mode", "modeDescriptor");
        attachmentTypeTools.addExcludedAttachmentTypes(params);
        return params;
    }

    /**
     * If recognition reported errors, the errorStreamLoadInfo dialog opens and the form is rebuilt
     * when it closes. With no result or no errors, the form is rebuilt at once.
     */
    public void restartAfterRecognitionQR(RecognitionReservationNumberResult result) {

        if (result != null && result.getErrorCount() > 0) {
            Map<String, Object> params = new HashMap<>();
            params.put("result", result);
            WindowConfig windowConfig = AppBeans.get(WindowConfig.class);
            Window window = App.getInstance().getWindowManager().openWindow(
                    windowConfig.getWindowInfo("errorStreamLoadInfo"),
                    WindowManager.OpenType.DIALOG,
                    params);
            window.addListener(actionId -> restartAfterRecognitionQR());
        } else {
            restartAfterRecognitionQR();
        }
    }

    /**
     * Clears the additional panel and rebuilds the form at the current index in the same mode.
     * reInitializeForm replaces the ITEM passed here with a new item of the same doc kind.
     */
    public void restartAfterRecognitionQR() {
        cleanCard(additional, false);
        Map<String, Object> params = new HashMap<>();
        WindowParams.ITEM.set(params, getItem());
        ThesisScreenParameters.DOC_TYPE.set(params, docType);
        ThesisScreenParameters.IS_FIRST_START.set(params, false);
        params.put("indexStream", indexStreamDocument);
        params.put("MODE", mode);
        reInitializeForm(params, CANCEL_CLOSE_ACTION);
    }

    protected void applyAccessData(Doc doc) {
        // accessData must be created before the scroll box editability is applied from it. The
        // fields become editable only under the rule in getDocOfficeEditable.
        initAccessData(doc);
        accessData.applyAccessDataForContainerEditable(scrollbox, getDocOfficeEditable(doc));

        if (accessData != null) {
            // The addressees frame is hidden when the doc's access rules mark the addressees
            // property as invisible.
            FieldInfo addressesFieldInfo = accessData.getFieldInfo(cardDs.getMetaClass().getProperty("addressees"));
            if (addressesFieldInfo != null && !addressesFieldInfo.getVisible()) {
                addresseesFrame.setVisible(false);
            }
        }
    }

    protected void initAccessData(Doc doc) {
        // A new prototype bean is built for each document, with the document passed both as a
        // constructor argument and through setItem.
        accessData = (DocAccessData) AppBeans.getPrototype("thesis_DocAccessData",
                new Object[]{Collections.singletonMap("item", doc)});
        accessData.setItem(doc);
    }

    @Override
    public void setItem(Entity item) {
        // The office kind field listener is muted while the base class binds the item. Binding
        // would otherwise reset the resolution checkbox and save the office kind setting.
        docOfficeDocKindFieldListenersEnabled = false;
        super.setItem(item);
        docOfficeDocKindFieldListenersEnabled = true;
        final Doc doc = getItem();
        // Office data must exist before the office components are set up by
        // implementation.initOfficeFrameComponents.
        initDocOfficeData(doc);
        initItem(doc);

        if (implementation == null) {
            implementation = createImplementation();
        } else {
            implementation.setDoc(doc);
            implementation.setDocOfficeData(docOfficeData);
        }
        implementation.setMode(mode);
        implementation.initOfficeFrameComponents();

        initOrganizationField(doc);
        initSenderField();
        initContractorField();
        initAdditionalPanel();
        initAttachmentsFrame(doc);
        initDocKindDs();
        initVisibilityProjects();

        setSendingToResolutionEnabled();

        // Stream modes copy the reserved number, its date and its office file into the form and
        // lock the number and date. Fast registration gives a number at once only if the doc kind
        // numbers on create and no number is set.
        if (!mode.equals(MODE_FASTREG)) {
            if (currentResevationNumber != null) {
                incomeNo.setValue(currentResevationNumber.getRegNumber());
                incomeDate.setValue(currentResevationNumber.getDateRegistr());
                officeFile.setValue(currentResevationNumber.getOfficeFile());
                incomeNo.setEditable(false);
                incomeDate.setEditable(false);
                docNumButton.setVisible(false);
                setDocNumber(getDoc());
            }
        } else {
            // Set doc number for doc kinds numbered on create
            if (StringUtils.isBlank(getDoc().getNumber())) {
                setDocNumber(getDoc());
            }
        }

        if (runtimePropertiesFrame != null) {
            runtimePropertiesFrame.setCategoryFieldVisible(false);
            if (accessData != null && !accessData.getGlobalEditable())
                runtimePropertiesFrame.setCategoryFieldEditable(false);
        }
    }

    /**
     * Factory for the office-data helper, called once on the first setItem.
     */
    protected FastRegistrationOfficeDataFrameImpl<DocOfficeData> createImplementation() {
        return new FastRegistrationOfficeDataFrameImpl<>(this);
    }

    protected void initDocOfficeData(final Doc doc) {
        // An existing office data object is kept. After reinitialisation the field is null, so a
        // new one is created and linked both ways to the new doc.
        if (docOfficeData == null) {
            docOfficeData = metadata.create(DocOfficeData.class);
            docOfficeData.setDoc(doc);
            doc.setDocOfficeData(docOfficeData);
        }

        docOfficeDataDs.setItem(docOfficeData);
    }

    protected void initAttachmentsFrame(final Doc doc) {
        // In stream modes the attachment of the reserved number is copied into a new
        // CardAttachment at version 1. It replaces the doc's whole attachment list. The frame is
        // then initialised, and an IOException is rethrown unchecked.
        if (!mode.equals(MODE_FASTREG) && currentResevationNumber != null && currentResevationNumber.getAttachment() != null) {
            CardAttachment cardAttachment = metadata.create(CardAttachment.class);
            cardAttachment.setCard(doc);
            cardAttachment.setAttachType(currentResevationNumber.getAttachment().getAttachType());
            cardAttachment.setFile(currentResevationNumber.getAttachment().getFile());
            cardAttachment.setRecognizedFile(currentResevationNumber.getAttachment().getRecognizedFile());
            cardAttachment.setName(currentResevationNumber.getAttachment().getName());
            cardAttachment.setCreateTs(currentResevationNumber.getAttachment().getCreateTs());
            cardAttachment.setCreatedBy(currentResevationNumber.getAttachment().getCreatedBy());
            cardAttachment.setVersionNum(1);
            cardAttachment.setSubstitutedCreator(currentResevationNumber.getAttachment().getSubstitutedCreator());

            List<CardAttachment> attachments = new ArrayList<>();
            attachments.add(cardAttachment);
            doc.setAttachments(attachments);
        }
        try {
            armAttachmentFrame.init(doc);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected void initDocKindDs() {
        // Runs on the first init only. The list is filtered by the doc type name and the
        // Registration process, and the item-change listener is added a single time.
        if (BooleanUtils.isTrue((Boolean) getContext().getParams().get("needToInitDsAndListeners"))) {
            Map<String, Object> params = new HashMap<>();
            ThesisScreenParameters.DOC_TYPE.set(params, docType.getName());
            params.put("procCode", "Registration");
            docKindDs.refresh(params);
            docKind.setValue(getDoc().getDocKind());
            docKindDs.addItemChangeListener(createDocKindDsItemChangeListener());
        }
    }

    @SuppressWarnings("Convert2MethodRef")
    protected Datasource.ItemChangeListener<DocKind> createDocKindDsItemChangeListener() {
        // On a user change of doc kind the additional panel is cleared and the kind is set. Either
        // the default template or the template saved for that kind is applied, then the window
        // reopens with the item, the kind's organization if it is accessible, and the current
        // mode.
        return e -> {
            if (!cleanForm && !isFirstStart) {
                DocKind newDocKind = e.getItem();
                cleanCard(additional, false);
                getDoc().setDocKind(newDocKind);
                if (!fillByDefaultTemplate()) {
                    initSettingTemplate(getSettings(), newDocKind);
                }
                Map<String, Object> reopenParams = new HashMap<>();
                WindowParams.ITEM.set(reopenParams, getItem());
                ThesisScreenParameters.ORGANIZATION.set(reopenParams,
                        TsPersistenceHelper.getIfAccessible(newDocKind, "organization"));
                ThesisScreenParameters.DOC_TYPE.set(reopenParams, docType);
                ThesisScreenParameters.IS_FIRST_START.set(reopenParams, false);
                reopenParams.put("MODE", mode);
                reopen(reopenParams, CANCEL_CLOSE_ACTION);
            }
        };
    }

    protected void addValidator(Validator validator) {
        validators.add(validator);
    }

    protected void addCommitListener() {
        // Before a commit, new non-template docs whose kind numbers on commit and that have no
        // number get the next number. Copied access entries are pointed at the doc as card or
        // template and added, and the office data is added in every case. After the commit the
        // copied entries are dropped.
        getDsContext().addListener(new DsContext.CommitListenerAdapter() {
            @Override
            public void beforeCommit(CommitContext context) {
                Doc doc = getItem();
                if (PersistenceHelper.isNew(doc)
                        && !BooleanUtils.isTrue(doc.getTemplate()) && StringUtils.isBlank(doc.getNumber()) && NumeratorType.ON_COMMIT.equals(doc.getDocKind().getNumeratorType())) {
                    String num = numerationService.getNextNumber(doc);
                    if (num != null)
                        doc.setNumber(num);
                }

                if (!externalCardAcl.isEmpty()) {
                    for (CardAcl cr : externalCardAcl) {
                        if (cr.getCard() != null) {
                            cr.setCard(doc);
                        } else if (cr.getTemplate() != null) {
                            cr.setTemplate(doc);
                        }
                    }
                    context.getCommitInstances().addAll(externalCardAcl);
                }

                context.getCommitInstances().add(doc.getDocOfficeData());
            }

            @Override
            public void afterCommit(CommitContext context, Set<Entity> result) {
                externalCardAcl.clear();
            }
        });
    }

    protected void initCleanButton() {
        // Fast registration uses the "clean" action to clear the whole card, template included,
        // after confirmation. Stream modes use "cancelScan" to release the reserved number after
        // an optimistic check and confirmation.
        final String actionId = mode.equals(MODE_FASTREG) ? "clean" : "cancelScan";
        cleanButton.setCaption(getMessage(actionId));
        cleanButton.setAction(new AbstractAction(actionId) {
            @Override
            public void actionPerform(@Nonnull Component component) {
                if (mode.equals(MODE_FASTREG)) {
                    AppUI.getCurrent().getDialogs().createOptionDialog()
                            .withCaption(messages.getMessage(getClass(), "cleanCardTitle"))
                            .withMessage(messages.getMessage(getClass(), "cleanCardMessage"))
                            .withType(Dialogs.MessageType.CONFIRMATION)
                            .withActions(new DialogAction(DialogAction.Type.OK) {
                                             @Override
                                             public void actionPerform(@Nonnull Component component) {
                                                 cleanCard(mainSplit, true);
                                             }
                                         },
                                    new DialogAction(DialogAction.Type.CANCEL)
                            )
                            .show();
                } else {
                    if (currentResevationNumber != null && checkNumberWasUsed()) {
                        getFrameOwner().close(new StandardCloseAction("close", true));
                        AppUI.getCurrent().getNotifications().create()
                                .withCaption(getMessage("optimisticLock"))
                                .withType(Notifications.NotificationType.WARNING)
                                .show();
                        return;
                    }
                    AppUI.getCurrent().getDialogs().createOptionDialog()
                            .withCaption(messages.getMessage(getClass(), "cleanCardTitle"))
                            .withMessage(
                                    currentResevationNumber != null ?
                                            messages.getMessage(getClass(), "cleanReservationNumberMessage") :
                                            messages.getMessage(getClass(), "cleanCardMessage")
                            )
                            .withType(Dialogs.MessageType.CONFIRMATION)
                            .withActions(new DialogAction(DialogAction.Type.OK) {
                                             @Override
                                             public void actionPerform(@Nonnull Component component) {
                                                 cleanReservationNumber();
                                             }
                                         },
                                    new DialogAction(DialogAction.Type.CANCEL)
                            )
                            .show();
                }
            }
        });
        // The outcome number field starts empty each time the button is set up, including after
        // each reinitialisation.
        outcomeNo.setValue("");
    }


    /**
     * Asks for confirmation before rebuilding the form with the given parameters. NO is marked as
     * the primary action.
     */
    public void refreshFrame(final Map<String, Object> params) {
        AppUI.getCurrent().getDialogs().createOptionDialog()
                .withCaption(messages.getMessage(getClass(), "refreshCardTitle"))
                .withMessage(messages.getMessage(getClass(), "refreshCardMessage"))
                .withType(Dialogs.MessageType.CONFIRMATION)
                .withActions(new DialogAction(DialogAction.Type.YES) {
                                 @Override
                                 public void actionPerform(@Nonnull Component component) {
                                     reInitializeForm(params, CANCEL_CLOSE_ACTION);
                                 }
                             },
                        new DialogAction(DialogAction.Type.NO, true)
                )
                .show();
    }


    protected void initSendOnResolutionCheckBox() {
        // Ticking the box shows the resolution block and renames the register button. The approver
        // is taken from the template's Approver role in the Resolution process, or from the
        // default process actors when the template has none.
        sendOnResolution.addValueChangeListener(e -> {
            sendToResolutionCheck = BooleanUtils.isTrue(e.getValue());
            resolutionBox.setVisible(sendToResolutionCheck);
            if (sendToResolutionCheck) {
                registerButton.setCaption(getMessage("registerAndSendOnResolution"));
                CardRole cardRole = getApproverCardRoleFromTemplate();
                User headUser = cardRole != null ? cardRole.getUser() : getApproverFromDefaultProcessActors();
                headField.setValue(headUser);
                headField.setEditable(isApproverCardRoleFieldEditable(cardRole));
            } else {
                registerButton.setCaption(getMessage("register"));
            }
        });
    }

    protected void initDocOfficeDocKindFieldListener() {
        // A user change of office kind resets and re-evaluates the resolution checkbox and saves
        // the new kind under the current doc kind. The value is also kept, so initItem gives it to
        // the next item.
        docOfficeDocKindField.addValueChangeListener(e -> {
            if (docOfficeDocKindFieldListenersEnabled) {
                setSendingToResolutionEnabled();
                saveDocOfficeDocKindSetting(getItem().getDocKind());
                docOfficeDocKind = e.getValue();
            }
        });
    }

    /**
     * Returns the first matching role in template order, or null when the template lacks one or
     * its roles were not loaded.
     */
    protected CardRole getApproverCardRoleFromTemplate() {
        List<CardRole> approversFromTemplate = getCardRolesFromTemplate("Resolution", "Approver");
        return !approversFromTemplate.isEmpty() ? approversFromTemplate.get(0) : null;
    }

    protected User getApproverFromDefaultProcessActors() {
        // docTemplate may be null here, and the default actors are then loaded without a template.
        // The user of the first actor whose role code is Approver is returned, or null if there is
        // none.
        List<TsDefaultProcActor> defaultProcActors = defaultProcActorsService.loadDefaultActors(
                docTemplate, processInfoService.loadProcByCode("Resolution", View.MINIMAL));
        for (TsDefaultProcActor defaultProcActor : defaultProcActors) {
            if ("Approver".equals(defaultProcActor.getProcRole().getCode())) {
                return defaultProcActor.getUser();
            }
        }

        return null;
    }

    protected List<CardRole> getCardRolesFromTemplate(String procCode, String cardRoleCode) {
        List<CardRole> result = new ArrayList<>();
        // Roles are read only when they are accessible on the loaded template. buildTemplateView
        // includes them only when the Resolution process is allowed, so in other cases the result
        // is an empty list.
        if (docTemplate != null && TsPersistenceHelper.isPropertyAccessible(docTemplate, "roles") && docTemplate.getRoles() != null) {
            for (CardRole cardRole : docTemplate.getRoles()) {
                if (cardRoleCode.equals(cardRole.getCode())) {
                    ProcRole procRole = cardRole.getProcRole();
                    if (procRole != null && procCode.equals(procRole.getProc().getCode())) {
                        result.add(cardRole);
                    }
                }
            }
        }
        return result;
    }

    protected boolean isApproverCardRoleFieldEditable(CardRole cardRole) {
        // Since && binds tighter than ||, there are three cases. An administrator can always edit.
        // Without a template role, the doc kind must allow adding actors. With a template role,
        // readonly must be exactly false, so a null readonly keeps the field locked.
        return userSessionTools.isCurrentUserAdministrator()
                || cardRole == null && !getDoc().getDocKind().getDisableAddProcessActors()
                // a template's approver role is editable unless it is marked read-only
                || cardRole != null
                && BooleanUtils.isFalse(((TsCardRole) cardRole).getReadonly());
    }

    protected void refreshUserDs() {
        // The user list is limited to the role of the Resolution Approver. When no such role
        // exists, a null role is passed.
        userDs.refresh(getRefreshUserDsParams());
    }

    protected Map<String, Object> getRefreshUserDsParams() {
        Role role = getRoleByResolutionProcCode("Resolution");
        return Collections.singletonMap("role", role);
    }

    /**
     * Returns the role of the first matching process role, or null when the process has no role
     * with that code.
     */
    public Role getRoleByResolutionProcCode(String code) {
        Proc proc = processInfoService.loadProcByCode(code, View.MINIMAL);
        List<ProcRole> procRoles = getProcRoleByProc(proc, "Approver");
        return CollectionUtils.isNotEmpty(procRoles) ? procRoles.get(0).getRole() : null;
    }

    public List<ProcRole> getProcRoleByProc(Proc proc, String code) {
        // The process must not be null, because its id is read at once. The code condition is
        // added to the query text and to the parameters together, so the two stay in step.
        LoadContext<ProcRole> ctx = new LoadContext(ProcRole.class).setView("edit");
        String queryString = "select pr from wf$ProcRole pr where pr.proc.id = :proc ";
        if (!ALL_ROLE.equals(code)) {
            queryString += "and pr.code = :code";
        }
        LoadContext.Query query = ctx.setQueryString(queryString)
                .setParameter("proc", proc.getId());
        if (!ALL_ROLE.equals(code)) {
            query.setParameter("code", code);
        }

        return dataService.loadList(ctx);
    }

    protected void initAdditionalPanel() {
        // The starting value is the panel's current state, so an expanded panel is never collapsed
        // here. It expands when any visible grid field is required or non-blank, or when any
        // non-category runtime field is required or holds something other than an unset flag. An
        // optional unchecked flag does not count.
        boolean expand = additional.isExpanded();
        additional.setExpanded(true);
        for (Component component : additionalGrid.getComponents()) {
            // expand the panel if a visible field is required or filled
            if (component instanceof Field) {
                Field field = (Field) component;
                if (field.isVisible()
                        && (field.isRequired()
                        || (field.getValue() != null
                        && StringUtils.isNotBlank(field.getValue().toString())))) {
                    expand = true;
                }
            }
            Collection<Component> components = ComponentsHelper.getComponents(runtimePropertiesFrame);
            for (Component runtimeComponent : components) {
                if (runtimeComponent instanceof WebFieldGroup) {
                    List<FieldGroup.FieldConfig> fields = ((FieldGroup) runtimeComponent).getFields();
                    for (FieldGroup.FieldConfig nextField : fields) {
                        if (!"category".equals(nextField.getId())) {
                            Object fieldValue = ((FieldGroup) runtimeComponent).getFieldValue(nextField);
                            boolean isRequired = ((FieldGroup) runtimeComponent).isRequired(nextField);
                            if (!isRequired && fieldValue instanceof Boolean && !fieldValue.equals(true))
                                continue;
                            expand = true;
                        }
                    }
                }
            }
        }
        additional.setExpanded(expand);
    }


    protected void setDocNumber(Doc item) {
        // Only kinds that number on create get a number here. A null result from the numeration
        // service leaves the current number as it is.
        if (item.getDocKind() != null
                && NumeratorType.ON_CREATE.equals(item.getDocKind().getNumeratorType())) {
            String num = numerationService.getNextNumber(item);
            if (num != null) {
                item.setNumber(num);
            }
        }
    }

    protected void setSendingToResolutionEnabled() {
        // The checkbox is always unticked first, which hides the resolution block through its
        // listener. Visibility then follows the Resolution rules for the current doc.
        sendOnResolution.setValue(false);
        sendOnResolution.setVisible(isSendingToResolutionEnabled());
    }

    protected boolean isSendingToResolutionEnabled() {
        return isSendingToProcEnabled("Resolution");
    }

    protected boolean isSendingToProcEnabled(String procCode) {
        // Returns false when there is no item or no doc kind yet, so the checkbox stays hidden on
        // an empty form.
        if (getItem() == null || getDoc().getDocKind() == null) {
            return false;
        }

        DocOfficeDocKind docOfficeDocKind = getDoc().getDocOfficeDocKind();
        return isSendingToProcEnabled(docOfficeDocKind, procCode);
    }

    protected boolean isSendingToProcEnabled(DocOfficeDocKind docOfficeDocKind, String procCode) {
        // Outgoing docs and docs with no office kind never go to a process. A null or true
        // useAllProcs allows any process. Otherwise the kind's process list must contain the code.
        if (DocOfficeDocKind.OUTCOME.equals(docOfficeDocKind) || docOfficeDocKind == null) {
            return false;
        }

        DocKind docKind = getDoc().getDocKind();
        if (docKind.getUseAllProcs() == null || docKind.getUseAllProcs()) {
            return true;
        }

        List<Proc> procs = docKind.getProcs();
        if (procs != null) {
            for (Proc proc : procs) {
                if (procCode.equals(proc.getCode())) {
                    return true;
                }
            }
        }

        return false;
    }

    protected Doc createNewItem(Doc copyFrom) {
        // The new item is an entity of the docType's metaclass and only the doc kind is carried
        // over. For example, after registering an incoming letter the next blank card keeps the
        // same kind.
        String docTypeName = docType.getName();
        MetaClass metaClass = metadata.getSession().getClassNN(docTypeName);
        Doc newDoc = metadata.create(metaClass);
        newDoc.setDocKind(copyFrom.getDocKind());
        return newDoc;
    }

    @Override
    public void applySettings(@Nonnull Settings settings) {
        // Order matters here. The saved office kind is applied before the template settings are
        // read, and the panel expansion is checked after the template fill. isFirstStart then ends
        // so later doc kind changes reopen the window.
        super.applySettings(settings);

        final DocKind docKind = getDoc().getDocKind();

        loadDocOfficeDocKindFromSettings(settings);
        initSettingTemplate(settings, docKind);
        fillDocumentFromSettingsTemplate();
        initAdditionalPanel();
        isFirstStart = false;
    }

    @Override
    public void saveSettings() {
        // Without an item there is no doc kind, so nothing is saved. Otherwise the doc kind is
        // saved before the base settings.
        if (getItem() == null)
            return;
        saveDocKindSettings(getDoc().getDocKind());
        super.saveSettings();
    }

    protected void loadDocOfficeDocKindFromSettings(Settings settings) {
        // The saved kind is looked up under the doc kind's key. An unknown stored id gives null
        // from fromId and leaves the doc's kind unchanged.
        Doc doc = getDoc();
        if (settings != null) {
            Element element = settings.get(getDocOfficeDocKindSettingId(doc.getDocKind()));
            if (element != null) {
                final DocOfficeDocKind docOfficeKind = DocOfficeDocKind.fromId(element.attributeValue("value"));
                if (docOfficeKind != null) {
                    doc.setDocOfficeDocKind(docOfficeKind);
                }
            }
        }
    }

    /**
     * The template id comes from a per-user setting keyed by doc type name and doc kind id. It
     * returns true when such a template loads and was applied.
     */
    protected boolean fillByDefaultTemplate() {
        /**Used when a doc kind is selected for a new doc*/
        docTemplate = getDefaultTemplate();
        if (docTemplate != null) {
            /**While the default template is applied, reloadTemplates keeps it instead of cleaning it*/
            applyingDefaultTemplate = true;
            fillFromTemplateAction();
            applyingDefaultTemplate = false;
            return true;
        }
        return false;
    }

    protected void initSettingTemplate(final Settings settings, final DocKind docKind) {
        // The template list is refreshed with no office kind filter. If it is empty the template
        // widgets are hidden and nothing else changes.
        initDocTemplateDs(null);
        if (hideTemplateComponents())
            return;

        final String currentUserString = userSession.getUser().getId().toString();
        final String applyUserString = settings.get("currentTemplate" + docKind.getId().toString()).attributeValue("user");
        String templateLabelCaption = getMessage("useTemplateLabel");
        // A saved template is reused only when it was saved by the same user for the same doc
        // kind. The label then reads "completed from pattern" if the template still loads.
        if (currentUserString.equals(applyUserString)) {
            String templateIdString = settings.get("currentTemplate" + docKind.getId().toString()).attributeValue("id");
            String docKindIdString = settings.get("currentTemplate" + docKind.getId().toString()).attributeValue("docKindId");

            if (!StringUtils.isBlank(docKindIdString) && getDoc().getDocKind() != null && docKind.getId().toString().equals(docKindIdString)) {
                docTemplate = getTemplateById(templateIdString);
                if (docTemplate != null) {
                    templateLabelCaption = getMessage("completedFromPattern");
                }
            }
        }
        useTemplateLabel.setValue(templateLabelCaption);
    }

    protected void setVisibleTemplates(Boolean visible) {
        fromTemplateLookupPickerField.setVisible(visible);
        useTemplateLabel.setVisible(visible);
    }

    /**
     * Refreshes the template list for the doc's kind. A null office kind is passed as the filter
     * value.
     */
    protected void initDocTemplateDs(DocOfficeDocKind docOfficeDocKind) {
        Map<String, Object> params = Maps.newHashMap();
        params.put("docKind", getDoc().getDocKind());
        params.put("docOfficeDocKind", docOfficeDocKind);
        docTemplateDs.refresh(params);
    }

    protected SimpleDoc getDefaultTemplate() {
        // The key has the form "template.<doc type name>.<doc kind id>" and is read through the
        // settings service with substitution taken into account.
        final String templateIdString = thesisUserSettingService.loadSettingBySubstituted("template."
                + getDoc().getDocKind().getDocType().getName() + "."
                + getDoc().getDocKind().getId());
        return getTemplateById(templateIdString);
    }

    protected SimpleDoc getTemplateById(String templateIdString) {
        // A blank id gives null with no query. Otherwise the template is loaded by id with the
        // "copy" view, and an unknown id gives whatever dataService.load returns for a missing
        // row.
        if (StringUtils.isNotBlank(templateIdString)) {
            UUID templateId = UuidProvider.fromString(templateIdString);
            LoadContext<SimpleDoc> ctx = new LoadContext(SimpleDoc.class)
                    .setView("copy")
                    .setId(templateId);
            return dataService.load(ctx);
        } else {
            return null;
        }
    }

    protected void doCommit() {
        // Required fields come first and a failure shows isValid's message. Double registration
        // comes next: its form sets the doubleRegistered flag and calls doCommit again, so the
        // second pass skips that check.
        if (!isValid()) {
            showNotification(getMessage(), NotificationType.HUMANIZED);
            return;
        }

        if (isDoubleRegistered()) {
            openRegistrationValidationForm();
            return;
        }

        List<ValidationException> exceptions = new ArrayList<>();
        for (Validator validator : validators) {
            try {
                validator.validate();
            } catch (ValidationException e) {
                exceptions.add(e);
            }
        }
        // This set starts empty and is filled by setResponseDate during commitCard, then committed
        // after the card.
        final Set<Entity<?>> toCommit = new HashSet<>();
        if (!exceptions.isEmpty()) {
            StringBuilder message = new StringBuilder();
            for (ValidationException exception : exceptions) {
                message.append(exception.getMessage()).append("<hr>");
            }
            // Removes the trailing four-character "<hr>". For example, "A<hr>B<hr>" becomes
            // "A<hr>B" before the closing prompt is added.
            message.delete(message.length() - 4, message.length());
            message.append("\n").append(getMessage("duplicateDocNum.message"));

            showOptionDialog(
                    messages.getMessage(getClass(), "duplicateDocNum.title"),
                    message.toString(),
                    MessageType.CONFIRMATION,
                    new Action[]{
                            new DialogAction(DialogAction.Type.YES) {
                                @Override
                                public void actionPerform(@Nonnull Component component) {
                                    continueRegistration(toCommit);
                                }
                            },
                            new DialogAction(DialogAction.Type.NO, true)
                    }
            );
        } else {
            continueRegistration(toCommit);
        }
    }

    protected boolean isDoubleRegistered() {
        // Once the user has confirmed a double registration the doc is flagged, and the service is
        // not asked again.
        return !getDoc().getDoubleRegistered()
                && officeDataService.checkDoubleRegistered(getDoc(), docOfficeData.getSender());
    }

    protected void continueRegistration(Set<Entity<?>> toCommit) {
        try {
            try {
                // In stream modes the number is marked USE before anything else. If that save
                // fails, a warning is shown and the window reopens for another try, except in the
                // single stream mode, which stays as it is.
                if (!mode.equals(MODE_FASTREG)) {
                    currentResevationNumber.setState(ReservNumberState.USE);
                    currentResevationNumber = reservationNumberService.save(currentResevationNumber);
                }
            } catch (Exception exc) {
                showNotification(getMessage("regerror"), NotificationType.WARNING);
                if (!mode.equals(MODE_STREAM_SINGLE)) {
                    Map<String, Object> params = new HashMap<>();
                    ThesisScreenParameters.DOC_TYPE.set(params, docType);
                    ThesisScreenParameters.IS_FIRST_START.set(params, isFirstStart);
                    params.put("MODE", mode);
                    reopen(params, CANCEL_CLOSE_ACTION);
                }
                return;
            }
            // Order matters here. Registration flags and empty addressee rows are handled first,
            // then process roles are built, then the card is committed. Only then is the saved
            // number linked to the new doc.
            makeRegistration();
            sendToResolution();
            commitCard(toCommit);
            updateReservationNumber();

            if (!mode.equals(MODE_STREAM_SINGLE)) {
                Map<String, Object> params = new HashMap<>();
                ThesisScreenParameters.DOC_TYPE.set(params, docType);
                ThesisScreenParameters.IS_FIRST_START.set(params, isFirstStart);
                params.put("MODE", mode);
                reInitializeForm(params, "commit");
            } else {
                close("commit", true);
            }
        } catch (Exception e) {
            // Any later failure puts the number back into the SCAN state so it can be used again,
            // and the exception is passed on to the caller.
            if (!mode.equals(MODE_FASTREG)) {
                currentResevationNumber.setState(ReservNumberState.SCAN);
                currentResevationNumber = reservationNumberService.save(currentResevationNumber);
            }
            throw e;
        }
    }

    protected void reInitializeForm(Map<String, Object> params, String actionId) {
        if ("commit".equals(actionId)) {
            showNotification(messages.formatMessage(getClass(), "documentRegisteredAndSaved",
                            sendToResolutionCheck ? getMessage("sendToResolution") : getMessage("saved")),
                    NotificationType.HUMANIZED);
        }
        params.put("isReInit", true);
        // After a commit the addressee datasource is emptied. For a cancel, only its pending
        // changes are dropped.
        if ("commit".equals(actionId)) {
            // Clear nested datasources
            docOfficeDataAddresseesDs.clear();
        } else {
            // Clear nested datasources commit lists
            if (docOfficeDataAddresseesDs instanceof DatasourceImplementation) {
                ((DatasourceImplementation) docOfficeDataAddresseesDs).clearCommitLists();
            }
        }

        // The office kind is read before the item is replaced, so it can be compared with the
        // saved template's kind afterwards.
        DocOfficeDocKind beforeCloseDocOfficeDocKind = getDoc().getDocOfficeDocKind();
        Entity entity = createNewItem(getDoc());
        params.put("ITEM", entity);
        initForReInitializeForm(params, actionId);
        // Template reloading is muted while the new item is bound and turned back on once the
        // template is applied again.
        needToReloadTemplates = false;
        setItem(entity);
        docTemplate = docTemplateFromSettings;
        // In fast registration, when the saved template's office kind differs from the previous
        // document's, the template is only put back in the picker with a refreshed list. In every
        // other case the card is filled from it again.
        if (MODE_FASTREG.equals(mode)
                && docTemplate != null
                && !Objects.equals(beforeCloseDocOfficeDocKind, docTemplate.getDocOfficeDocKind())) {
            fillDocumentFromSettingsTemplate();
        } else {
            fillFromTemplateAction();
        }
        needToReloadTemplates = true;
    }

    protected void initForReInitializeForm(Map<String, Object> params, String actionId) {
        // All context parameters are replaced by the given ones. The reserved number and office
        // data are reset so that processScreenParameters and setItem load fresh ones.
        getContext().getParams().clear();
        currentResevationNumber = null;
        docOfficeData = null;

        // After a cancel, pending attachment changes are dropped. After a commit they were already
        // saved.
        if (!"commit".equals(actionId)) {
            ((DatasourceImplementation) armAttachmentFrame.attachmentsDs).clearCommitLists();
        }

        // Buttons and number fields that stream mode may have locked are unlocked first.
        // processScreenParameters can then lock them again for the new number.
        registerButton.setEnabled(true);
        cleanButton.setEnabled(true);
        incomeNo.setEditable(true);
        incomeDate.setEditable(true);
        getContext().getParams().putAll(params);
        processScreenParameters(getContext().getParams());
        initCleanButton();
    }

    protected void openRegistrationValidationForm() {
        // The helper opens the check form. Only a confirmed registration flags the doc and reruns
        // doCommit. Closing it any other way leaves the form unchanged.
        implementation.openRegistrationValidationForm(new OfficeDataFrameImpl.RegistrationValidationFormCloseListener() {
            @Override
            public void windowClosed(@Nonnull String actionId) {
                if (window.isRegistreted()) {
                    getDoc().setDoubleRegistered(true);
                    doCommit();
                }
            }
        });
    }

    protected void updateReservationNumber() {
        // Links the committed doc to the reserved number and marks it used through the service.
        // Fast registration without a number skips this step.
        if (currentResevationNumber != null) {
            Doc doc = getDoc();
            currentResevationNumber.setDoc(doc);
            reservationNumberService.useNumber(currentResevationNumber);
        }
    }

    protected void fillDocumentFromSettingsTemplate() {
        // The picker is set first. In fast registration the template list is reloaded for the
        // current office kind and the widgets are hidden if it is empty. On the first init only, a
        // listener reloads templates when the office kind changes.
        fromTemplateLookupPickerField.setValue(docTemplate);
        if (mode.equals(MODE_FASTREG)) {
            initDocTemplateDs(getDoc().getDocOfficeDocKind());
            hideTemplateComponents();
            if (BooleanUtils.isTrue((Boolean) getContext().getParams().get("needToInitDsAndListeners"))) {
                docOfficeDocKindField.addValueChangeListener(e -> {
                    if (needToReloadTemplates) {
                        reloadTemplates();
                    }
                });
            }
        }
    }

    protected void commitCard(final Set<Entity<?>> toCommit) {
        Doc doc = getDoc();
        // Numbers blank docs whose kind numbers on commit, repeating the check in beforeCommit.
        // The date defaults to now when unset.
        if ((StringUtils.isBlank(doc.getNumber())
                && NumeratorType.ON_COMMIT == doc.getDocKind().getNumeratorType())) {
            String num = numerationService.getNextNumber(doc);
            if (num != null) {
                doc.setNumber(num);
            }
        }

        if (doc.getDate() == null) {
            doc.setDate(timeSource.currentTimestamp());
        }

        setResponseDate(toCommit);

        // In MODE_STREAM each attachment is renamed "<kind name> <number>" and its files follow
        // the new name. For kind "Letter" and number "15", the file becomes "Letter 15.pdf", and
        // the recognised file gets the recognition postfix. The files are committed on their own
        // before the card.
        if (MODE_STREAM.equals(mode)) {
            for (CardAttachment attachment : doc.getAttachments()) {
                attachment.setName(doc.getDocKind().getName() + " " + doc.getNumber());
                CommitContext cc = new CommitContext();
                Collection<Object> files = new ArrayList<>(2);
                FileDescriptor fd = attachment.getFile();
                fd.setName(attachment.getName() + "." + fd.getExtension());
                files.add(attachment.getFile());
                if (attachment.getRecognizedFile() != null) {
                    FileDescriptor rFd = attachment.getRecognizedFile();
                    rFd.setName(attachment.getName() + getMessage("recognitionPostfix") + "." + rFd.getExtension());
                    files.add(attachment.getRecognizedFile());
                }
                cc.setCommitInstances(files);
                dataService.commit(cc);
            }
        }

        // The editor commit runs the commit listener, so numbering, access entries and office data
        // are saved with the card. The extra entities, such as an answered doc's office data, are
        // committed afterwards.
        commit();

        CommitContext commitContext = new CommitContext(toCommit);
        dataService.commit(commitContext);

        // Starting the Resolution process needs the committed card with the roles set by
        // sendToResolution. The main window's folders are then reloaded for this item.
        if (sendToResolutionCheck) {
            wfService.startProcess((Card) getItem());
            DocflowApp.getInstance().getMainWindow().reloadAppFolders(Collections.singletonList(getItem()));
        }
    }

    protected void setResponseDate(final Set<Entity<?>> toCommit) {
        // An outgoing doc that answers an incoming doc stamps the current time as the response
        // date on the incoming doc's office data, which is queued for commit.
        Doc doc = getDoc();
        if (DocOfficeDocKind.OUTCOME.equals(doc.getDocOfficeDocKind())) {
            Doc responseTo = docOfficeData.getResponseToDoc();
            if (responseTo != null && DocOfficeDocKind.INCOME.equals(responseTo.getDocOfficeDocKind())) {
                DocOfficeData responseDocOfficeData = responseTo.getDocOfficeData();
                if (responseDocOfficeData != null) {
                    responseDocOfficeData.setResponseDate(timeSource.currentTimestamp());
                    toCommit.add(responseDocOfficeData);
                }
            }
        }
    }

    protected void sendToResolution() {
        Doc doc = getDoc();
        if (!sendToResolutionCheck) {
            return;
        }

        // Existing Resolution roles are dropped from the datasource first, so a fresh set can be
        // added without repeats.
        for (UUID cardRoleId : cardRolesDs.getItemIds()) {
            CardRole cardRole = cardRolesDs.getItem(cardRoleId);
            if ((cardRole != null) && (cardRole.getProcRole() != null) && (cardRole.getProcRole().getProc() != null)
                    && "Resolution".equals(cardRole.getProcRole().getProc().getCode())) {
                cardRolesDs.excludeItem(cardRole);
            }
        }

        User approver = headField.getValue();

        Proc resolutionProc = processInfoService.loadProcByCode("Resolution", View.LOCAL);

        doc.setProc(resolutionProc);
        setCardProcs(resolutionProc, ",Resolution,");

        List<CardRole> cardRoleList = new ArrayList<>();
        List<ProcRole> procRoleList = getProcRoleByProc(resolutionProc, "all");
        // A card role is built for each visible role of the Resolution process. Initiator gets the
        // current or substituted user, Approver gets the user from the head field, and other roles
        // get no user. The doc's role list is replaced by these roles.
        for (ProcRole procRole : procRoleList) {
            if (!procRole.getInvisible()) {
                CardRole cardRole = metadata.create(CardRole.class);
                cardRole.setCard(doc);
                cardRole.setCode(procRole.getCode());
                cardRole.setProcRole(procRole);
                cardRole.setSortOrder(1);

                if ("Initiator".equals(procRole.getCode())) {
                    cardRole.setUser(userSession.getCurrentOrSubstitutedUser());
                } else if ("Approver".equals(procRole.getCode())) {
                    cardRole.setUser(approver);
                }

                cardRoleList.add(cardRole);
                cardRolesDs.addItem(cardRole);
            }
        }
        doc.setRoles(cardRoleList);
        // The comment text goes to the process as the startProcessComment variable.
        doc.setInitialProcessVariables(Collections.singletonMap("startProcessComment", commentText.getValue()));
    }

    protected void setCardProcs(Proc newProc, String newCardProcState) {
        // An existing CardProc for the same process code is reused. If several match, the last one
        // wins, and a new one is created only when none matches. The doc's process list is
        // replaced by this single active entry with the given state.
        Doc doc = getDoc();
        CardProc newCardProc = null;
        for (UUID cardProcId : cardProcDs.getItemIds()) {
            CardProc cardProc = cardProcDs.getItemNN(cardProcId);
            if (cardProc.getProc() != null && newProc.getCode().equals(cardProc.getProc().getCode())) {
                newCardProc = cardProc;
            }
        }
        if (newCardProc == null) {
            newCardProc = metadata.create(CardProc.class);
        }
        newCardProc.setActive(true);
        newCardProc.setCard(doc);
        newCardProc.setProc(newProc);
        newCardProc.setState(newCardProcState);
        doc.setProc(newProc);
        List<CardProc> list = new ArrayList<>();
        list.add(newCardProc);
        doc.setProcs(list);
        cardProcDs.addItem(newCardProc);
    }

    public String getMessage() {
        return message;
    }

    protected void makeRegistration() {
        // Addressee rows with neither an addressee nor a contact person are removed, so empty rows
        // the user added are not saved.
        Doc doc = getDoc();
        doc.setRegistered(true);

        if (docOfficeData != null && docOfficeData.getDocOfficeDataAddressees() != null) {
            List<DocOfficeDataAddressee> addressesToRemove = new ArrayList<>();
            for (DocOfficeDataAddressee addressee : docOfficeData.getDocOfficeDataAddressees()) {
                if (addressee.getAddressee() == null && addressee.getOfficeContactPersonTo() == null) {
                    addressesToRemove.add(addressee);
                }
            }
            docOfficeData.getDocOfficeDataAddressees().removeAll(addressesToRemove);
        }
    }

    public void reopen(Map<String, Object> parameters, String closeActionId) {
        // The window manager replaces this window with a new item that has the current doc kind.
        // If there is no window manager, nothing happens.
        Doc doc = getDoc();
        final ThesisWebWindowManagerImpl windowManager = DocflowApp.getInstance().getWindowManager();
        if (windowManager != null) {
            windowManager.reopen(this, parameters, closeActionId, createNewItem(doc));
        }
    }

    @Override
    protected boolean preClose(String actionId) {
        // Unsaved changes block the close and show a dialog. Its close button calls close with
        // force, which skips this check, and the return button does nothing.
        if (isModified()) {
            showCloseDialog();
            return false;
        }
        return super.preClose(actionId);
    }

    protected void showCloseDialog() {
        getWindowManager().showOptionDialog(
                getMessage("close.title"),
                getMessage("close.message"),
                MessageType.WARNING,
                new Action[]{
                        new DialogAction(DialogAction.Type.YES) {
                            @Override
                            public String getCaption() {
                                return getMessage("dialog.close");
                            }

                            @Override
                            public boolean isPrimary() {
                                return true;
                            }

                            @Override
                            public void actionPerform(@Nonnull Component component) {
                                close("close", true);
                            }
                        },
                        new AbstractAction("return") {
                            @Override
                            public String getCaption() {
                                return getMessage("dialog.return");
                            }

                            @Override
                            public void actionPerform(@Nonnull Component component) {

                            }
                        }
                }
        );
    }

    protected void saveTemplateSettings(Doc savedTemplate) {
        // Saves the template under "currentTemplate<doc kind id>" with its id, or an empty id for
        // none, plus the user and the doc kind. It also becomes the template that reInitializeForm
        // restores. Nothing happens without settings or a doc kind.
        Settings settings = getSettings();
        String savedTemplateStringId = savedTemplate != null ? savedTemplate.getId().toString() : "";
        if (settings != null && getDoc().getDocKind() != null) {
            settings.get("currentTemplate" + getDoc().getDocKind().getId().toString())
                    .addAttribute("id", savedTemplateStringId)
                    .addAttribute("user", userSession.getUser().getId().toString())
                    .addAttribute("docKindId", getDoc().getDocKind().getId().toString());
            docTemplateFromSettings = (SimpleDoc) savedTemplate;
        }
    }

    protected void saveDocKindSettings(DocKind docKind) {
        // Stores the chosen doc kind id and the user under the fixed "docKindSetting" element.
        Settings settings = getSettings();
        if (settings != null && docKind != null) {
            settings.get("docKindSetting")
                    .addAttribute("id", docKind.getId().toString())
                    .addAttribute("user", userSession.getUser().getId().toString());
        }
    }

    protected void saveDocOfficeDocKindSetting(DocKind docKind) {
        // Saves the doc's office kind id, or an empty value when none, under the key for the given
        // doc kind.
        Doc doc = getDoc();
        Settings settings = getSettings();
        if (settings != null && docKind != null) {
            settings.get(getDocOfficeDocKindSettingId(docKind))
                    .addAttribute("value", doc.getDocOfficeDocKind() == null
                            ? ""
                            : doc.getDocOfficeDocKind().getId());
        }
    }

    protected String getDocOfficeDocKindSettingId(DocKind docKind) {
        // Builds the per-kind settings key, for example "docOfficeDocKind-for-" followed by the
        // kind's UUID.
        return "docOfficeDocKind-for-" + docKind.getId();
    }

    @Override
    public boolean isValid() {
        StringBuffer sb = new StringBuffer();
        boolean result = true;

        boolean focusNotSet = true;
        Component focusableComponent = null;

        // The additional panel is expanded for the duration so that its fields count as visible in
        // isVisibleRecursive. Its previous state is restored afterwards.
        boolean isExpanded = additional.isExpanded();
        additional.setExpanded(true);

        List<Component> sorterComponents = sortComponents(getComponents());
        for (Component component : sorterComponents) {
            if (component instanceof Field) {
                Field field = (Field) component;
                // A visible required field fails when its value is null or its string form is
                // blank. The field's own message is used if it has one, otherwise a generic
                // message with the localised property name. The first failing field that has an id
                // gets focus.
                if (field.isVisibleRecursive()
                        && field.isRequired()
                        && (field.getValue() == null || StringUtils.isBlank(field.getValue().toString()))) {
                    if (!StringUtils.isBlank(field.getRequiredMessage())) {
                        sb.append(field.getRequiredMessage()).append("\n");
                    } else {
                        sb.append(messages.formatMessage(messages.getMainMessagePack(),
                                        "error.requiredValue",
                                        getLocMetaOPropertyName(field))
                        ).append("\n");
                    }
                    result = false;
                    if (focusNotSet && component.getId() != null) {
                        focusableComponent = component;
                        focusNotSet = false;
                    }
                }
            }
        }

        result &= validRuntimeFields(sb);

        // Doc kinds that must be created from a template fail validation while the template picker
        // is empty.
        if (getDoc().getDocKind() != null &&
                getDoc().getDocKind().getCreateOnlyByTemplate() &&
                fromTemplateLookupPickerField.getValue() == null) {
            sb.append(getMessage("selectTemplate")).append("\n");
            result = false;
        }

        additional.setExpanded(isExpanded);
        if (focusableComponent != null) {
            setFocusComponent(focusableComponent.getId());
        }
        message = sb.toString();
        return result;
    }

    protected List<Component> sortComponents(Collection<Component> components) {
        // Sorts by position in orderNotification. For example, "sender" has index 2 and "incomeNo"
        // has index 3, so sender's message comes first, while an unlisted id at -1 comes before
        // both.
        List<Component> result = new ArrayList<>(components);
        final List<String> orderList = Arrays.asList(orderNotification);
        result.sort((Comparator<Component>) (o1, o2) -> Integer.compare(orderList.indexOf(o1.getId()), orderList.indexOf(o2.getId())));
        return result;
    }

    protected boolean validRuntimeFields(StringBuffer sb) {
        // Each validatable runtime component is validated and every failure message is appended.
        // The messages sit in a HashMap, so their order is not fixed.
        boolean result = true;
        Map<Exception, Component> problems = new HashMap<>();
        Collection<Component> components = ComponentsHelper.getComponents(runtimePropertiesFrame);
        for (Component component : components) {
            if (component instanceof Validatable) {
                try {
                    ((Validatable) component).validate();
                } catch (ValidationException e) {
                    result = false;
                    problems.put(e, component);
                }
            }
        }
        Component component = null;
        for (Map.Entry<Exception, Component> entry : problems.entrySet()) {
            if (component == null) {
                component = entry.getValue();
            }
            sb.append(entry.getKey().getMessage()).append("\n");
        }
        return result;
    }

    protected String getLocMetaOPropertyName(Field<?> field) {
        // Returns an empty string when there is no field or no meta property. Otherwise the key is
        // built from the text after the last dot of the declaring class's string form plus the
        // property name. For example, "x.Doc" and incomeNo give "Doc.incomeNo".
        if (field == null) {
            return "";
        }
        MetaPropertyPath metaPropertyPath = field.getMetaPropertyPath();
        MetaProperty metaProperty = metaPropertyPath == null ? null : metaPropertyPath.getMetaProperty();

        if (metaProperty == null || metaProperty.getDeclaringClass() == null) {
            return "";
        } else {
            String classPathString = metaProperty.getDeclaringClass().toString();
            classPathString = classPathString.substring(classPathString.lastIndexOf('.') + 1);
            return messages.getMessage(metaProperty.getDeclaringClass(), classPathString + "." + metaProperty.getName());
        }
    }

    protected void initOrganizationField(Doc doc) {
        // Fast registration takes the default organization. In stream modes the organization and
        // department come from the reserved number's office file nomenclature and are locked. The
        // department is added to the list if missing, and the field is unlocked before setting so
        // an earlier lock does not block the value.
        if (mode.equals(MODE_FASTREG)) {
            doc.setOrganization(configuration.getConfigCached(DefaultEntityConfig.class).getOrganizationDefault());
        } else if (currentResevationNumber != null && currentResevationNumber.getOfficeFile() != null &&
                currentResevationNumber.getOfficeFile().getNomenclature() != null) {
            doc.setOrganization(currentResevationNumber.getOfficeFile().getNomenclature().getOrganization());
            organization.setEditable(false);

            Department department = currentResevationNumber.getOfficeFile().getNomenclature().getDepartment();
            if (department != null && !departmentsDs.containsItem(department.getId())) {
                departmentsDs.addItem(department);
            }
            LookupField<Department> departmentLF = getComponentNN("department");
            departmentLF.setEditable(true);
            departmentLF.setValue(department);
            if (department != null) {
                departmentLF.setEditable(false);
            }
        }
    }

    protected void initSenderField() {
        // Adds an open action that edits the correspondent in the same tab and removes the clear
        // action.
        sender.addOpenAction().setEditScreenOpenType(WindowManager.OpenType.THIS_TAB);
        sender.removeAction("clear");
    }

    protected void initContractorField() {
        LookupPickerField contractorField = (LookupPickerField) getComponentNN("contractor");
        // The contractor field is set up by the shared lookup tools and found by id, since it has
        // no injected field.
        contractorLookupTools.initField(contractorField);
    }

    public void cleanReservationNumber() {
        // Releases the current number for the current or substituted user. MODE_STREAM then moves
        // on within the same window; other modes close.
        if (currentResevationNumber != null) {
            ArrayList<ReservationNumber> resNumbers = new ArrayList<>();
            resNumbers.add(currentResevationNumber);
            reservationNumberService.cleanNumbers(resNumbers, userSession.getCurrentOrSubstitutedUser().getId());
        }
        if (mode.equals(MODE_STREAM)) {
            restartAfterRecognitionQR();
        } else {
            close("close", true);
        }
    }

    public void cleanCard(ComponentContainer mainPanel, boolean cleanTemplate) {
        cleanCard(mainPanel, cleanTemplate, true);
    }

    public void cleanCard(ComponentContainer mainPanel, boolean cleanTemplate, boolean needToCleanAttachments) {
        // cleanForm mutes the doc kind listener during the whole clean. The doc kind, office kind
        // and template picker keep their values.
        cleanForm = true;
        if (cleanTemplate) {
            cleanTemplate();
        }
        Doc doc = getDoc();
        removeFieldsValue(mainPanel, Lists.newArrayList("docKind", "docOfficeDocKind", "fromTemplateLookupPickerField"));
        if (doubleRegistration != null) {
            doubleRegistration.setVisible(false);
        }
        docNumButton.setEnabled(true);

        String[] properties = getCleanedProperties();
        List<String> streamModeSafeProps = Arrays.asList("incomeNo", "incomeDate", "organization");

        // Either date property fills both date fields with the current time when they are empty
        // and editable. In stream modes the income number, income date and organization are kept,
        // and every other listed property is set to null.
        for (String propertyName : properties) {
            if (propertyName.equals("incomeDate") || propertyName.equals("outcomeDate")) {
                if (incomeDate.getValue() == null && incomeDate.isEditable()) {
                    setIncomeDefaultDate();
                }
                if (outcomeDate.getValue() == null && outcomeDate.isEditable()) {
                    setOutcomeDefaultDate();
                }
            } else if (mode.equals(MODE_FASTREG) || !streamModeSafeProps.contains(propertyName)) {
                doc.setValue(propertyName, null);
            }
        }

        // Attachments are cleared only in fast registration. In stream modes they belong to the
        // reserved number.
        if (needToCleanAttachments && mode.equals(MODE_FASTREG)) {
            cleanAttachment();
        }
        LookupPickerField<?> docCategory = (LookupPickerField<?>) getComponent("docCategory");
        LookupField<?> receivingMethod = (LookupField<?>) getComponent("receivingMethod");
        if (docCategory != null) {
            docCategory.setValue(null);
        }
        if (receivingMethod != null) {
            receivingMethod.setValue(null);
        }

        if (responseToDoc != null) {
            responseToDoc.setValue(null);
        }

        // The datasource is rebound to the doc's office data. Runtime properties and addressees
        // are reset, then the organization and the reserved number values are applied again over
        // the cleared fields.
        docOfficeDataDs.setItem(doc.getDocOfficeData());
        cleanForm = false;
        RuntimePropsDatasource runtimePropsDs = (RuntimePropsDatasource) getDsContext().get("runtimePropsDs");
        if (runtimePropsDs != null) {
            runtimePropsDs.refresh();
        }
        addresseesFrame.cleanAddressees();
        addresseesFrame.repaintAddressees();

        initOrganizationField(doc);
        applyReservationNumber();

        if (commentText != null) {
            commentText.setValue(null);
        }
        // Pending processes, roles, copied access entries and the project are dropped, so a new
        // template or resolution choice starts from nothing.
        cardProcDs.clear();
        cardRolesDs.clear();

        externalCardAcl.clear();
        doc.setProject(null);
    }

    protected void setIncomeDefaultDate() {
        incomeDate.setValue(timeSource.currentTimestamp());
    }

    protected void setOutcomeDefaultDate() {
        outcomeDate.setValue(timeSource.currentTimestamp());
    }

    protected void applyReservationNumber() {
        if (!mode.equals(MODE_FASTREG) && currentResevationNumber != null) {
            incomeNo.setValue(currentResevationNumber.getRegNumber());
            incomeDate.setValue(currentResevationNumber.getDateRegistr());
            officeFile.setValue(currentResevationNumber.getOfficeFile());
        }
    }

    protected void cleanTemplate() {
        // Clears the template and resets the label. The picker is cleared with its listener muted.
        // If templates exist, the empty choice is also saved to settings.
        docTemplate = null;
        useTemplateLabel.setValue(getMessage("useTemplateLabel"));

        fromTemplateLookupPickerFieldListenerWorks = false;
        fromTemplateLookupPickerField.setValue(null);
        fromTemplateLookupPickerFieldListenerWorks = true;

        if (hideTemplateComponents())
            return;
        saveTemplateSettings(docTemplate);
    }

    protected boolean hideTemplateComponents() {
        // Returns true and hides the template widgets when the template list is empty. Otherwise
        // it shows them and returns false.
        if (docTemplateDs.size() == 0) {
            setVisibleTemplates(false);
            return true;
        }
        setVisibleTemplates(true);
        return false;
    }

    protected void cleanAttachment() {
        armAttachmentFrame.cleanAttachment();
    }

    protected void reloadTemplates() {
        // Reloads templates for the new office kind. The current template is kept only while a
        // default template is being applied.
        initDocTemplateDs(getDoc().getDocOfficeDocKind());
        if (!applyingDefaultTemplate) {
            cleanTemplate();
        }
    }

    protected void removeFieldsValue(ComponentContainer mainPanel, List<String> excludedComponents) {
        // Walks containers recursively, skipping any component whose id is excluded, along with
        // everything inside it. Only value components that are not labels are cleared.
        for (Component component : mainPanel.getComponents()) {
            if (excludedComponents.contains(component.getId())) {
                continue;
            }
            if (component instanceof ComponentContainer) {
                removeFieldsValue((ComponentContainer) component, excludedComponents);
            } else {
                if (component instanceof HasValue && !(component instanceof Label)) {
                    componentSetNullValue(component);
                }
            }
        }
    }

    protected void componentSetNullValue(Component component) {
        // Disabled components, including those inside a disabled parent, keep their value.
        if (component.isEnabledRecursive() && component instanceof HasValue) {
            ((HasValue) component).setValue(null);
        }
    }

    @SuppressWarnings("unchecked")
    protected void initItem(final Doc doc) {
        // Sets the substituted user as the substituted creator and the session user as the
        // creator. The office kind chosen on the previous document carries over, and INCOME is the
        // default.
        doc.setSubstitutedCreator(userSession.getCurrentOrSubstitutedUser());
        doc.setCreator(userSession.getUser());
        if (docOfficeDocKind == null) {
            docOfficeDocKind = getInComeOffice();
        }

        doc.setDocOfficeDocKind(docOfficeDocKind);
    }

    public DocOfficeDocKind getInComeOffice() {
        return DocOfficeDocKind.INCOME;
    }

    public void fillFromTemplateAction() {
        // The template is reloaded from the database. If one was set and the reload returns null,
        // the user is warned and the form is left unchanged.
        boolean templateIsNull = docTemplate == null;
        reloadTemplate();

        if (!templateIsNull && docTemplate == null) {
            showNotification(getMessage("templateIsDelete"), NotificationType.WARNING);
        } else {
            saveTemplateSettings(docTemplate);

            // After the first start the card is cleared before filling. Attachments are cleared
            // only when there is no template, since a template brings its own.
            if (!isFirstStart) {
                cleanCard(mainSplit, false, docTemplate == null);
            }

            // Without a template the label is reset and the copied access entries are dropped.
            // With one, the addressee datasource is emptied so that the template's addressees are
            // not mixed with old rows.
            if (docTemplate == null) {
                setUseTemplateLabelValue();
                isFirstStart = false;
                externalCardAcl.clear();
                return;
            } else {
                // Clear nested datasources
                docOfficeDataAddresseesDs.clear();
                // Clear nested datasources commit lists
                if (docOfficeDataAddresseesDs instanceof DatasourceImplementation) {
                    ((DatasourceImplementation) docOfficeDataAddresseesDs).clearCommitLists();
                }
            }

            fillFromTemplate();
            if (mode.equals(MODE_FASTREG))
                implementation.updateOfficeFileDs(Maps.<String, Object>newHashMap());
            implementation.initSenderField();
            setUseTemplateLabelValue();
            initAdditionalPanel();

            // An approver already set by the template's resolution data is kept. Otherwise the
            // template's Approver role user, or null, is used, and editability follows the
            // template role rule.
            if (headField != null) {
                CardRole cardRole = getApproverCardRoleFromTemplate();
                if (headField.getValue() == null) {
                    headField.setValue(cardRole != null ? cardRole.getUser() : null);
                }
                headField.setEditable(isApproverCardRoleFieldEditable(cardRole));
            }

            isFirstStart = false;
        }
    }

    protected void fillFromTemplate() {
        if (docTemplate == null) {
            repaintFields();
            return;
        }
        // cleanForm is raised while doc fields are copied, so the doc kind listener does not
        // reopen the window. The reserved number is then applied again over the copied values.
        cleanForm = true;
        fillDocFieldsFromTemplate();
        cleanForm = false;
        applyReservationNumber();
        repaintFields();
        initResolutionBoxFromTemplate(docTemplate);
    }

    protected void fillDocFieldsFromTemplate() {
        Doc doc = getDoc();
        // The template's office kind is used when set. Copying also brings all attachment versions
        // and access entries. The organization falls back to the configured default, and
        // MODE_STREAM forces INCOME.
        if (docTemplate.getDocOfficeDocKind() != null) {
            doc.setDocOfficeDocKind(docTemplate.getDocOfficeDocKind());
        }

        documentCopySupport.copyWithAllVersionsOfAttachments(docTemplate, doc);

        fillAclList(docTemplate, doc);

        if (docTemplate.getOrganization() != null) {
            doc.setOrganization(docTemplate.getOrganization());
        } else {
            Organization org = configuration.getConfigCached(DefaultEntityConfig.class).getOrganizationDefault();
            doc.setOrganization(org);
        }

        if (mode.equals(MODE_STREAM)) {
            doc.setDocOfficeDocKind(DocOfficeDocKind.INCOME);
        }

        initCategoryAttrs(docTemplate);

        // The doc is rebound to the datasource and the sender options are rebuilt for the office
        // kind. The office data is read again from the doc, because the copy may have replaced it.
        cardDs.setItem(doc);

        implementation.initCorrespondentOptionDatasource(sender, doc.getDocOfficeData().getSender(),
                doc.getDocOfficeDocKind(), new HashMap<String, Object>());
        docOfficeData = getDoc().getDocOfficeData();
        docOfficeDataDs.setItem(doc.getDocOfficeData());
    }

    protected void fillAclList(SimpleDoc docTemplate, Doc doc) {
        // Copies access entries from the template to the card in template-to-card mode. The result
        // is held until beforeCommit.
        externalCardAcl = cardSecurityService.copyPermits(docTemplate, doc, Collections.singletonList(4),
                CardSecurityService.CopyPermitsMode.TEMPLATE_TO_CARD, false);
    }

    protected void initResolutionBoxFromTemplate(SimpleDoc docTemplate) {
        // Nothing happens when the checkbox is hidden. A template with a Resolution process ticks
        // it, which runs its listener, and the last matching Approver role of the template then
        // sets the head field.
        if (!sendOnResolution.isVisible()) {
            return;
        }

        for (CardProc cardProc : docTemplate.getProcs()) {
            if ("Resolution".equals(cardProc.getProc().getCode())) {
                sendOnResolution.setValue(true);
                for (CardRole cardRole : docTemplate.getRoles()) {
                    if ("Resolution".equals(cardRole.getProcRole().getProc().getCode())
                            && "Approver".equals(cardRole.getProcRole().getCode())) {
                        headField.setValue(cardRole.getUser());
                    }
                }
            }
        }
    }

    protected void repaintFields() {
        docOfficeDataAddresseesDs.refresh();
        addresseesFrame.removeAddressees();
        addresseesFrame.repaintAddressees();
    }

    protected void reloadTemplate() {
        // The template is loaded again through the data supplier with buildTemplateView.
        // fillFromTemplateAction treats a null result as a deleted template.
        if (docTemplate == null) {
            return;
        }
        LoadContext<? extends Doc> loadContext = new LoadContext(docTemplate.getClass())
                .setId(docTemplate.getId()).setView(buildTemplateView());

        Doc reloaded = supplier.load(loadContext);
        docTemplate = (SimpleDoc) reloaded;
    }

    protected View buildTemplateView() {
        ViewRepository viewRepository = metadata.getViewRepository();
        // Uses the local view plus the organization. Processes and roles are added only when
        // Resolution is allowed for the template's office kind, or for INCOME in MODE_STREAM.
        View view = viewRepository.getView(SimpleDoc.class, View.LOCAL)
                .addProperty("organization", viewRepository.getView(Organization.class, View.LOCAL));
        if (isSendingToProcEnabled(MODE_STREAM.equals(mode) ? DocOfficeDocKind.INCOME : docTemplate.getDocOfficeDocKind(), "Resolution")) {
            view.addProperty("procs", viewRepository.getView(CardProc.class, "card-edit"))
                    .addProperty("roles", viewRepository.getView(TsCardRole.class, "card-edit"));
        }
        return view;
    }


    protected void initCategoryAttrs(Doc initialTemplate) {
        // Dynamic attributes are fetched for the template. Each value is written to the runtime
        // properties item under its encoded attribute code, and a template without attributes
        // leaves the item unchanged.
        initialTemplate = (Doc) runtimePropertiesService.fetchDynamicAttributes(initialTemplate);
        List<CategoryAttributeValue> categoryAttributeValues = initialTemplate.getDynamicAttributes() != null ?
                Lists.newArrayList(initialTemplate.getDynamicAttributes().values())
                :
                Collections.<CategoryAttributeValue>emptyList();

        RuntimePropsDatasource runtimePropsDs = (RuntimePropsDatasource) getDsContext().getNN("runtimePropsDs");
        DynamicAttributesEntity runtimePropertyEntity = (DynamicAttributesEntity) runtimePropsDs.getItem();

        for (CategoryAttributeValue attrValue : categoryAttributeValues) {
            CategoryAttribute categoryAttribute = attrValue.getCategoryAttribute();
            String attributeCode = DynamicAttributesUtils.encodeAttributeCode(categoryAttribute.getCode());
            runtimePropertyEntity.setValue(attributeCode, attrValue.getValue());
        }
    }

    protected void setUseTemplateLabelValue() {
        if (docTemplate != null)
            useTemplateLabel.setValue(getMessage("completedFromPattern"));
        else
            useTemplateLabel.setValue(getMessage("useTemplateLabel"));
    }

    protected String[] getCleanedProperties() {
        // Properties set to null by cleanCard. The two date names instead fill empty date fields
        // with now, and stream modes keep incomeNo, incomeDate and organization.
        return new String[]{
                "organization", "dateTime",
                "date", "owner", "department", "contractor",
                "incomeDate", "incomeNo", "outcomeDate", "outcomeNo",
                "resolution", "finishDatePlan", "projects",
                "availableForAll", "overdue", "regNo", "regDate"};
    }

    public void startRecognitionTask(List<FileDescriptor> files) {
        // Works on a copy of the list. If any file is not a PDF, the user is warned, every file in
        // the batch is removed from storage and nothing is recognised.
        final List<FileDescriptor> streamFiles = new ArrayList<>(files);

        boolean needToDelete = false;
        for (FileDescriptor fd : streamFiles) {
            if (!fd.getExtension().equals("pdf")) {
                showNotification(getMessage("notpdffile"), NotificationType.WARNING);
                needToDelete = true;
                break;
            }
        }
        if (needToDelete) {
            for (FileDescriptor fd : streamFiles) {
                try {
                    fileStorageService.removeFile(fd);
                } catch (FileStorageException e) {
                }
            }
            return;
        }
        // A new batch always starts at the first document. When recognition is enabled, the user's
        // answer sets the task flag to true or false; otherwise it is false. The task runs with a
        // one hour limit in a progress window.
        indexStreamDocument = 1;

        if (streamRegistrationConfig.getRecognitionEnabled()) {
            showOptionDialog(
                    messages.getMessage(getClass(), "recognitiondialog.title"),
                    messages.getMessage(getClass(), "recognitiondialog.message"),
                    MessageType.CONFIRMATION,
                    new Action[]{
                            new DialogAction(DialogAction.Type.YES, true) {
                                @Override
                                public void actionPerform(@Nonnull Component component) {
                                    RecognitionPdfTask recognitionPdfTask = new RecognitionPdfTask(1, TimeUnit.HOURS,
                                            FastRegistrationFormController.this, streamFiles, true);
                                    BackgroundWorkProgressWindow.show(recognitionPdfTask, getMessage("processRecognitionTitle"),
                                            getMessage("processRecognitionMessage"), 100, true, true);
                                }
                            },
                            new DialogAction(DialogAction.Type.NO) {
                                @Override
                                public void actionPerform(@Nonnull Component component) {
                                    RecognitionPdfTask recognitionPdfTask = new RecognitionPdfTask(1, TimeUnit.HOURS,
                                            FastRegistrationFormController.this, streamFiles, false);
                                    BackgroundWorkProgressWindow.show(recognitionPdfTask, getMessage("processRecognitionTitle"),
                                            getMessage("processRecognitionMessage"), 100, true, true);
                                }
                            }
                    }
            );
        } else {
            RecognitionPdfTask recognitionPdfTask = new RecognitionPdfTask(1, TimeUnit.HOURS,
                    this, streamFiles, false);
            BackgroundWorkProgressWindow.show(recognitionPdfTask, getMessage("processRecognitionTitle"),
                    getMessage("processRecognitionMessage"), 100, true, true);
        }

    }

    protected void setButtonStyle(com.vaadin.ui.Button button, String caption) {
        // Sets the caption and the paging style on the unwrapped Vaadin button.
        button.setCaption(caption);
        button.setStyleName("c-paging-change-page");
    }

    protected void initCubaMultiUploadButtonStyle() {
        // The upload widget is unwrapped to set its width in Vaadin terms.
        com.vaadin.ui.Component cubaMultiUpload = WebComponentsHelper.unwrap(streamFilesButton);
        cubaMultiUpload.setWidth("100px");
    }

    protected boolean checkNumberWasUsed() {
        // Reloads the number by id. Returns true when it is gone or its state differs from the
        // loaded copy, meaning another session used or released it. This needs a non-null current
        // number.
        LoadContext<ReservationNumber> lc = new LoadContext(ReservationNumber.class);
        lc.setId(currentResevationNumber.getId());
        List<ReservationNumber> reloaded = dataService.loadList(lc);
        return reloaded.isEmpty() || reloaded.get(0).getState() != currentResevationNumber.getState();
    }


    @Override
    public ReservationNumber getCurrentReservationNumber() {
        return currentResevationNumber;
    }

    @Override
    public Doc getDoc() {
        return getItem();
    }

    @Override
    public DocOfficeData getDocOfficeData() {
        return docOfficeData;
    }

    @Override
    public void setDocOfficeData(final DocOfficeData docOfficeData) {
        getDoc().setDocOfficeData(docOfficeData);
        this.docOfficeData = docOfficeData;
    }

    @Override
    public WindowManager.OpenType getLookupOpenType() {
        return WindowManager.OpenType.DIALOG;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean getNumbersVisibilityProcessingAllowed() {
        return true;
    }

    @Override
    public boolean getNumbersRequirementProcessingAllowed() {
        return true;
    }

    @Override
    public DefaultDocAccessData<Doc> getAccessData() {
        return accessData;
    }

    protected void initVisibilityProjects() {
        // The projects box is shown only when the doc kind has field info for projects and marks
        // it visible. It stays unchanged when the box or doc kind is missing.
        DocKind docKind = getDoc().getDocKind();
        GroupBoxLayout projectsBox = getComponent("projects");
        if (projectsBox != null && docKind != null) {
            FieldInfo fieldInfo = docKind.getField("projects");
            projectsBox.setVisible(fieldInfo != null ? fieldInfo.getVisible() : false);
        }
    }
}
