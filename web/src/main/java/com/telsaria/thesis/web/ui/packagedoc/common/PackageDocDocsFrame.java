/*
 * Shows and edits the documents that belong to a package-document card. The documents appear in
 * docsTable, and the screen offers actions to include existing documents, create new ones, exclude
 * them, edit them, register them and choose the attachment used for EDM sending. init creates the
 * actions and generated columns and installs datasource listeners. The item-change listener caches
 * process state: the signer role code, the assignments and two system-state flags.
 * updateActionsState uses those cached values to enable actions and to add or remove optional
 * columns, and postInit must supply accessData before any change action becomes permitted.
 * Document changes are made by reloading each document with the "package-doc" view, committing it
 * through unsecuredDataService and then refreshing cardDocsDs, which in turn rebuilds the shared
 * docsEdmSignatureDetails map.
 */
package com.telsaria.thesis.web.ui.packagedoc.common;

import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.BaseGenericIdEntity;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LinkButton;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.BaseAction;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.icons.CubaIcon;
import com.telsaria.cuba.gui.icons.Icons;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.app.SignatureService;
import com.telsaria.thesis.core.app.ThesisConstants;
import com.telsaria.thesis.core.app.UnsecuredDataService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.EdmSignatureDetails;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.SubscriberEdm;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.enums.DocLgiSigningStatus;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.enums.EdmSendingType;
import com.telsaria.thesis.core.enums.EdmState;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationService;
import com.telsaria.thesis.gui.processaction.doc.PackageDocAccessData;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.telsaria.thesis.web.ui.common.CommonDocCreatorCloseListener;
import com.telsaria.thesis.web.ui.common.DocCreatorWindow;
import com.telsaria.thesis.web.ui.doc_type_select.AfterSelectAction;
import com.telsaria.thesis.web.ui.doc_type_select.DocTypeSelect;
import com.telsaria.thesis.web.ui.doc_type_select.DocTypeSelectMode;
import com.telsaria.thesis.web.ui.tools.DocumentTools;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.global.AssignmentInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Frame embedded in a package card screen. The datasources, the table and the five buttons are
 * injected from the frame descriptor by id, and the host screen receives save requests through the
 * listener passed to setListener.
 */
public class PackageDocDocsFrame extends AbstractFrame {

    /**
     * CSS style names set on generated cell labels. The four status styles are chosen by
     * LgiSigningStatusColumnGenerator from the status value. The registered style is used by
     * RegistrationColumnGenerator and the attachment-name style by EdmAttachmentColumnGenerator.
     */
    public static final String THESIS_LGI_STATUS_NOT_REQ_STYLE = "thesis-lgi-sign-status-not-req";

    public static final String THESIS_LGI_STATUS_SIGNED_STYLE = "thesis-lgi-sign-status-signed";

    public static final String THESIS_LGI_STATUS_REFUSED_STYLE = "thesis-lgi-sign-status-refused";

    public static final String THESIS_LGI_STATUS_INVALID_SIGNATURE_STYLE = "thesis-lgi-sign-status-invalid-sign";

    public static final String THESIS_LGI_REGISTERED_STATUS_STYLE = "thesis-lgi-registered-status";

    public static final String THESIS_LGI_ATTACHMENT_NAME_STYLE = "thesis-lgi-attachment-name";

    @Inject
    protected Metadata metadata;

    /**
     * Documents of the package shown in docsTable. Every action that changes a document refreshes
     * it afterwards, and its collection-change listener rebuilds docsEdmSignatureDetails.
     */
    @Inject
    protected CollectionDatasource<Doc, UUID> cardDocsDs;

    /**
     * Roles of the card. getSignerCardRole scans them for the role whose code equals
     * signerRoleCode.
     */
    @Inject
    protected CollectionDatasource<CardRole, UUID> cardRolesDs;

    /**
     * Each button gets its action in createActions, and updateActionsState refreshes the state of
     * all five actions.
     */
    @Named("docsTableAddButton")
    protected Button docsTableAddButton;

    @Named("docsTableExcludeButton")
    protected Button docsTableExcludeButton;

    @Named("docsTableCreateButton")
    protected Button docsTableCreateButton;

    @Named("docsTableEditButton")
    protected Button docsTableEditButton;

    @Named("docsTableCreateOutgoingFormalizedDocButton")
    protected Button docsTableCreateOutgoingFormalizedDocButton;

    @Inject
    protected Table docsTable;

    @Inject
    protected Security security;

    @Inject
    protected UiComponents uiComponents;

    /**
     * The package being edited. getItem reads its current item, its property listener refreshes
     * action state, and its item listener reloads the cached process state.
     */
    @Inject
    protected Datasource<PackageDoc> cardDs;

    @Inject
    protected UserSession userSession;

    @Inject
    protected UserSessionTools userSessionTools;

    /**
     * Used only by the attachment action to commit the SIGNED incoming status. Every other
     * document write in this frame goes through unsecuredDataService.
     */
    @Inject
    private DataManager dataManager;

    /**
     * Handles every document reload and commit in the include action, the exclude action and the
     * sign-required checkbox, as well as the reload of selected documents before inclusion.
     */
    @Inject
    protected UnsecuredDataService unsecuredDataService;

    @Inject
    protected DocumentTools documentTools;

    @Inject
    protected UserSessionSource userSessionSource;

    /**
     * Set through setListener. checkUnsave calls saveCard on it and does nothing when it is null.
     */
    protected PackageDocDocsFrameListener listener;

    @Inject
    protected WfService wfService;

    @Inject
    protected SignatureService signatureService;

    @Inject
    protected LegalDocIntegrationService legalDocIntegrationService;

    /**
     * Maps a document id to its signature details. It stays null until the first collection change
     * of cardDocsDs, and both the attachment column and the attachment action read from it.
     */
    protected Map<UUID, EdmSignatureDetails> docsEdmSignatureDetails;

    /**
     * Set in postInit from the "accessData" context parameter. isCurrentUserCanChangeDocs requires
     * it to be non-null and to report getNotVersion as true.
     */
    protected PackageDocAccessData<PackageDoc> accessData;

    /**
     * Value of the "signerRole" process variable, or null when no process is running.
     * getSignerCardRole matches it against role codes.
     */
    protected String signerRoleCode;

    /**
     * Assignments of the card from wfService. It is an empty set without a process and null before
     * the first item change, which isCardAssignmentToUser treats as having no assignment.
     */
    protected Set<AssignmentInfo> assignmentInfos;

    /**
     * True while the running process reports the "EdmSending" system state. It controls whether
     * the attachment column and the sign-required column are shown, and whether the checkbox can
     * be edited.
     */
    protected boolean isEdmSendingProcessState;

    /**
     * True while the running process reports the "EdmSendingImprovement" system state. When the
     * user also has an assignment, it lets them include, create and exclude documents even though
     * a process is running.
     */
    protected boolean isEdmSendingImprovementProcessState;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // Actions must exist before any listener below can call updateActionsState, because that
        // method dereferences each button's action. The column generators also take their action
        // instances from here.
        createActions();
        createGeneratedColumns();

        MetaClass metaClass = metadata.getClass(Doc.class);
        // Sorts by id ascending when the property path resolves. Otherwise the table keeps its
        // default order.
        MetaPropertyPath metaPropertyPath = metaClass != null ? metaClass.getPropertyPath("id") : null;
        if (metaPropertyPath != null) {
            docsTable.sortBy(metaPropertyPath, true);
        }

        // Fires only for property changes on the current package. Switching to another package
        // goes through the item-change listener below.
        cardDs.addItemPropertyChangeListener(e -> {
            // Action state depends on the lock flag and the contractor, so it is refreshed when
            // either changes.
            if ("locked".equals(e.getProperty()) || "contractor".equals(e.getProperty())) {
                updateActionsState();
            }
        });

        // Only updates fields and never calls updateActionsState. Column visibility and action
        // state therefore follow the new values only after the next call to updateActionsState.
        cardDs.addItemChangeListener(e -> {
            // Process variables and assignments are read only while a process is running.
            // Otherwise every state flag is reset, so stale values from a previous item are not
            // kept.
            if (getItem().getProc() == null || getItem().getJbpmProcessId() == null) {
                signerRoleCode = null;
                assignmentInfos = new LinkedHashSet<>();
                isEdmSendingProcessState = false;
                isEdmSendingImprovementProcessState = false;
            } else {
                // The value is cast to String. If the "signerRole" variable is missing,
                // signerRoleCode is null and getSignerCardRole finds no signer.
                signerRoleCode = (String) wfService.getProcessVariables(getItem()).get("signerRole");
                assignmentInfos = wfService.getAssignmentInfos(getItem());
                isEdmSendingProcessState = isSystemProcessState(getItem(), "EdmSending");
                isEdmSendingImprovementProcessState = isSystemProcessState(getItem(), "EdmSendingImprovement");
            }
        });

        // Rebuilds the signature-details map on every change to the docs collection. The
        // attachment column and the attachment action read this map, so it must be filled before
        // their cells are generated.
        cardDocsDs.addCollectionChangeListener(e -> {
            initDocsEdmSignatureDetails();
        });
    }

    /**
     * Returns the flag cached by the item-change listener, not a fresh query of the process.
     */
    protected boolean isEdmSendingImprovement() {
        return isEdmSendingImprovementProcessState;
    }

    protected boolean isCardAssignmentToUser() {
        // The assignment set is null until the first item change, which is treated as no
        // assignment.
        return assignmentInfos != null ? assignmentInfos.size() > 0 : false;
    }

    /**
     * Each call fetches the process variables from wfService. The item-change listener calls it
     * twice per change, and updateActionsState may call it once more for "Registration".
     */
    protected boolean isSystemProcessState(Card card, String state) {
        if (card.getJbpmProcessId() != null) {
            Set<String> systemProcessStates;
            // Reads the "systemProcessStates" process variable. A card without a process, or
            // without this variable, counts as not in the state.
            systemProcessStates = (Set<String>) wfService.getProcessVariables(card).get("systemProcessStates");
            if (systemProcessStates != null) {
                return systemProcessStates.contains(state);
            }
        }
        return false;
    }

    /**
     * Registers the seven generated columns. The registration, edmAttachment and lgiSignRequired
     * columns are added unconditionally here and are later removed or re-added by
     * updateActionsState according to state.
     */
    protected void createGeneratedColumns() {
        // Separate edit action for the number link in each row. Unlike the toolbar edit action
        // from createEditAction, it has no icon and no shortcut, and it uses the id "editByCell".
        EditAction editAction = new EditAction(docsTable, WindowManager.OpenType.THIS_TAB, "editByCell", false, false);
        docsTable.addGeneratedColumn("docInfoLink", new DocInfoLinkColumnGenerator(editAction));
        // The same generator class serves both status columns. The constructor argument selects
        // the incoming status (true) or the outgoing status (false).
        docsTable.addGeneratedColumn("lgiSigningInStatus", new LgiSigningStatusColumnGenerator(true));
        docsTable.addGeneratedColumn("lgiSigningOutStatus", new LgiSigningStatusColumnGenerator(false));
        createLgiSignRequiredGeneratedColumn();
        docsTable.addGeneratedColumn("docOfficeDocKind", new DocOfficeDocKindColumnGenerator());
        createRegistrationGeneratedColumn();
        createEdmAttachmentGeneratedColumn();
    }

    /**
     * Kept as a separate method because updateActionsState calls it to re-add the column after
     * removing it.
     */
    protected void createLgiSignRequiredGeneratedColumn() {
        docsTable.addGeneratedColumn("lgiSignRequired", new LgiSignRequiredColumnGenerator());
    }

    /**
     * Builds a new map instead of clearing the old one. The service is given all current documents
     * and the "package-doc-edm-sending" view, and each result is keyed by the id of its card. If
     * two results share a card, the later one overwrites the earlier.
     */
    protected void initDocsEdmSignatureDetails() {
        docsEdmSignatureDetails = new HashMap<>();
        @SuppressWarnings("unchecked")
        List<EdmSignatureDetails> edmSignatureDetailsList = legalDocIntegrationService
                .loadEdmSignatureDetailsList(new ArrayList<>(cardDocsDs.getItems()), "package-doc-edm-sending");
        for (EdmSignatureDetails docEdmSignatureDetails : edmSignatureDetailsList) {
            docsEdmSignatureDetails.put(docEdmSignatureDetails.getCard().getId(), docEdmSignatureDetails);
        }
    }

    /**
     * A new action instance is created each time, so re-adding the column in updateActionsState
     * binds fresh links to a fresh action.
     */
    protected void createEdmAttachmentGeneratedColumn() {
        EdmAttachmentAction edmAttachmentAction = new EdmAttachmentAction(docsTable, "edmAttachmentByCell");
        docsTable.addGeneratedColumn("edmAttachment", new EdmAttachmentColumnGenerator(edmAttachmentAction));
    }

    protected void createRegistrationGeneratedColumn() {
        RegistrationAction registrationAction = new RegistrationAction(docsTable, "editByCell");
        docsTable.addGeneratedColumn("registration", new RegistrationColumnGenerator(registrationAction));
    }

    /**
     * Workflow states in which the registration column is shown. The list is checked with
     * WfUtils.isCardInStateList, and subclasses can override it to change the states.
     */
    protected String[] getRegistrationColumnVisibleStates() {
        return new String[]{"Registration"};
    }

    /**
     * The exclude and edit actions are also registered on the table itself. The include, create
     * and outgoing actions exist only on their buttons.
     */
    protected void createActions() {
        docsTableAddButton.setAction(createIncludeAction());
        docsTableExcludeButton.setAction(createExcludeAction());
        docsTable.addAction(docsTableExcludeButton.getAction());

        docsTableCreateButton.setAction(createCreateAction());
        docsTableEditButton.setAction(createEditAction());
        docsTable.addAction(docsTableEditButton.getAction());

        docsTableCreateOutgoingFormalizedDocButton.setAction(createCreateOutgoingFormalizedDocAction());
    }

    /**
     * Reads the "accessData" parameter from the frame context. If the parameter is absent,
     * accessData stays null and every change action remains not permitted.
     */
    public void postInit() {
        // accessData is only set here, so isCurrentUserCanChangeDocs returns false until postInit
        // has run.
        accessData = (PackageDocAccessData) getContext().getParamValue("accessData");
        // Refreshes the actions right away, so the enabled state reflects accessData as soon as it
        // is set.
        updateActionsState();
    }

    /**
     * Dereferences getItem() without a null check, so it must only be called once the package
     * datasource has an item. It first refreshes the five actions and then reconciles three
     * optional columns and the visibility of the outgoing button.
     */
    public void updateActionsState() {
        docsTableCreateOutgoingFormalizedDocButton.getAction().refreshState();
        docsTableCreateButton.getAction().refreshState();
        docsTableAddButton.getAction().refreshState();
        docsTableEditButton.getAction().refreshState();
        docsTableExcludeButton.getAction().refreshState();

        Table.Column registrationColumn = docsTable.getColumn("registration");
        // The registration column is shown when the card is in one of the configured states, or
        // when the running process reports the "Registration" system state.
        boolean registrationColumnVisible = WfUtils.isCardInStateList(getItem(), getRegistrationColumnVisibleStates());
        if (!registrationColumnVisible) {
            registrationColumnVisible = (getItem().getProc() != null && getItem().getJbpmProcessId() != null)
                    && isSystemProcessState(getItem(), "Registration");
        }
        // Columns are added or removed on each state update. The generators are created anew on
        // re-add, so existing actions are not reused.
        if (registrationColumnVisible) {
            if (registrationColumn == null)
                createRegistrationGeneratedColumn();
        } else {
            if (registrationColumn != null)
                docsTable.removeColumn(registrationColumn);
        }

        // Example: a process in EdmSendingImprovement but not in EdmSending, with the user
        // assigned, gives false here, so the attachment column is removed.
        Table.Column edmAttachmentColumn = docsTable.getColumn("edmAttachment");
        boolean edmAttachmentColumnVisible = isEdmSendingProcessState && isCardAssignmentToUser();
        if (edmAttachmentColumnVisible) {
            if (edmAttachmentColumn == null)
                createEdmAttachmentGeneratedColumn();
        } else {
            if (edmAttachmentColumn != null)
                docsTable.removeColumn(edmAttachmentColumn);
        }

        Table.Column lgiSignRequiredColumn = docsTable.getColumn("lgiSignRequired");
        // The flag column is always shown without a running process. With a process, it is shown
        // only to an assignee during EDM sending or its improvement.
        boolean lgiSignRequiredColumnVisible =
                getItem().getProc() == null || getItem().getJbpmProcessId() == null
                        || (isEdmSendingProcessState && isCardAssignmentToUser())
                        || (isEdmSendingImprovement() && isCardAssignmentToUser());
        if (lgiSignRequiredColumnVisible) {
            if (lgiSignRequiredColumn == null)
                createLgiSignRequiredGeneratedColumn();
        } else {
            if (lgiSignRequiredColumn != null)
                docsTable.removeColumn(lgiSignRequiredColumn);
        }

        // The outgoing button is hidden, not merely disabled, when this predicate is false. The
        // cast requires the action to implement Action.SecuredAction.
        boolean permitted = isCreateOutgoingFormalizedDocButtonVisibleByUiPermissions();
        ((Action.SecuredAction) docsTableCreateOutgoingFormalizedDocButton.getAction()).setVisibleByUiPermissions(permitted);
    }

    protected boolean isCreateOutgoingFormalizedDocButtonVisibleByUiPermissions() {
        // The button is visible only when the user may change documents, the package is outgoing
        // and unlocked, and there is no process or the user is the assignee in EDM sending
        // improvement.
        return security.isScreenPermitted("createOutgoingFormalizedDocumentWindow")
                && security.isEntityOpPermitted(AccountDoc.class, EntityOp.CREATE)
                && !getItem().getLocked()
                && !getItem().getEdmInbound()
                && isCurrentUserCanChangeDocs()
                && (getItem().getJbpmProcessId() == null || (isEdmSendingImprovement() && isCardAssignmentToUser()));
    }

    /**
     * The five factory methods are protected, so subclasses can override them to bind different
     * actions in createActions.
     */
    protected Action createIncludeAction() {
        return new AddAction("add");
    }

    protected Action createExcludeAction() {
        // Arguments in order: autocommit on, confirmation on, id "exclude", icon shown, no
        // shortcut.
        return new ExcludeAction(docsTable, true, true, "exclude", true, false);
    }

    protected Action createCreateAction() {
        return new CreateAction("create");
    }

    protected Action createCreateOutgoingFormalizedDocAction() {
        return new CreateOutgoingFormalizedDocAction("createOutgoingFormalizedDoc");
    }

    protected Action createEditAction() {
        // Toolbar edit action that opens the editor in the current tab, shows an icon and has no
        // shortcut.
        return new EditAction(docsTable, WindowManager.OpenType.THIS_TAB, "edit", true, false);
    }

    /**
     * Linear scan of the current items, comparing by id. filterDocsToAdd calls it after cardDocsDs
     * has been refreshed, so it sees the latest membership.
     */
    protected boolean isDocExists(UUID uuid) {
        for (Doc doc : cardDocsDs.getItems())
            if (doc.getId().equals(uuid))
                return true;
        return false;
    }

    protected boolean isCurrentUserCanChangeDocs() {
        // The creator, the substituted creator or an administrator may change documents, and only
        // when accessData marks the card as not a version.
        return getItem() != null &&
                (userSession.getCurrentOrSubstitutedUser().equals(getItem().getCreator()) ||
                        userSession.getCurrentOrSubstitutedUser().equals(getItem().getSubstitutedCreator()) ||
                        userSessionTools.isSessionUserAdministrator(userSession)) &&
                accessData != null && accessData.getNotVersion();
    }

    /**
     * Returns null only when cardDs is null. Most callers dereference the result directly and so
     * assume the package is loaded.
     */
    protected PackageDoc getItem() {
        return cardDs != null ? cardDs.getItem() : null;
    }

    /**
     * Entity names offered by the include dialog. getCreatedDocTypes returns the same three names
     * for the create dialog, and each list is filtered against a different permission.
     */
    protected List<String> getIncludedDocTypes() {
        return Arrays.asList("df$SimpleDoc", "df$Contract", "df$AccountDoc");
    }

    protected List<String> getCreatedDocTypes() {
        return Arrays.asList("df$SimpleDoc", "df$Contract", "df$AccountDoc");
    }

    protected List<String> getAllowedIncludedDocTypes() {
        return filterDocTypesByPermission(getIncludedDocTypes(), EntityOp.READ);
    }

    protected List<String> getAllowedCreatedDocTypes() {
        return filterDocTypesByPermission(getCreatedDocTypes(), EntityOp.CREATE);
    }

    /**
     * Keeps the input order and drops types for which the operation is not permitted. Example:
     * without READ on df$Contract, the include list becomes df$SimpleDoc and df$AccountDoc. An
     * empty result makes the matching action not permitted.
     */
    protected List<String> filterDocTypesByPermission(List<String> types, EntityOp entityOp) {
        ArrayList<String> list = new ArrayList<>(types.size());
        for (String typeName : types) {
            if (security.isEntityOpPermitted(metadata.getClass(typeName), entityOp))
                list.add(typeName);
        }
        return list;
    }

    protected boolean checkDocCountLimitExceeded(long docCountToAdd) {
        // The package holds at most 30 documents. For example, 28 existing documents plus 3 new
        // ones gives 31, which is over the limit, so the whole batch is rejected.
        if (cardDocsDs.size() + docCountToAdd > 30L) {
            showNotification(
                    formatMessage("documentCountLimitExceededWarning", 30L),
                    NotificationType.HUMANIZED);
            return true;
        }
        return false;
    }

    /**
     * Stops at the first document with a running process and shows a single notification, however
     * many such documents there are. An empty collection returns false.
     */
    protected boolean checkDocWithActiveProcess(Collection<Doc> docs) {
        for (final Doc doc : docs) {
            if (doc.getJbpmProcessId() != null) {
                showNotification(
                        getMessage("documentWithActiveProcessWarning"),
                        NotificationType.HUMANIZED);
                return true;
            }
        }
        return false;
    }

    protected boolean checkUnsave() {
        // For an unsaved package the action is aborted and the user is asked to save. The listener
        // receives true for YES and false for NO.
        boolean result = PersistenceHelper.isNew(getItem());
        if (result) {
            showOptionDialog(
                    getMessage("unsaveDialog.dialogHeader"),
                    getMessage("unsaveDialog.dialogMessage"),
                    MessageType.CONFIRMATION,
                    new Action[]{
                            new DialogAction(DialogAction.Type.YES, true) {
                                @Override
                                public void actionPerform(Component c) {
                                    if (listener != null) listener.saveCard(true);
                                }
                            },
                            new DialogAction(DialogAction.Type.NO) {
                                @Override
                                public void actionPerform(Component c) {
                                    if (listener != null) listener.saveCard(false);
                                }
                            }
                    }
            );
        }
        // The dialog does not hold up the caller. Callers return as soon as this value is true,
        // and the user's answer is handled later by the dialog actions.
        return result;
    }

    /**
     * Null, REQUIRED and NOT_REQUIRED are the pre-signing states. Any other status, such as
     * SIGNED, makes the outgoing status non-editable. Both the checkbox editability and the
     * checkbox listener consult this method.
     */
    protected boolean isDocLgiSigningOutStatusEditable(DocLgiSigningStatus docLgiSigningOutStatus) {
        return docLgiSigningOutStatus == null ||
                docLgiSigningOutStatus.equals(DocLgiSigningStatus.REQUIRED) ||
                docLgiSigningOutStatus.equals(DocLgiSigningStatus.NOT_REQUIRED);
    }

    /**
     * Decides, per document kind, whether the default flag from getDefaultLgiSignRequred is fixed.
     * Kinds not listed here, or documents with no kind, stay changeable.
     */
    protected boolean isDefaultLgiSignLocked(Doc doc) {
        // Example: for the ACT kind the default flag is true and not locked, so the user may clear
        // it. For the BILL kind the default is false and locked, so the checkbox stays cleared and
        // read-only.
        if (doc.getDocKind() != null) {
            UUID docKindId = doc.getDocKind().getId();
            if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_ACT_DOC_KIND_ID))
                return false;
            else if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_TAKING_OVER_ACT_DOC_KIND_ID))
                return true;
            else if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_WAYBILL_DOC_KIND_ID))
                return true;
            else if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_UNIWAYBILL_DOC_KIND_ID))
                return true;
            else if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_BILL_DOC_KIND_ID))
                return true;
            else if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_INVOICE_DOC_KIND_ID) ||
                    docKindId.equals(LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID) ||
                    docKindId.equals(LegalDocConstants.ACCOUNT_DOC_INVOICE_CORRECTION_DOC_KIND_ID) ||
                    docKindId.equals(LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_CORRECTION_DOC_KIND_ID))
                return true;
            else if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID) ||
                    docKindId.equals(LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID) ||
                    docKindId.equals(LegalDocConstants.ACCOUNT_DOC_UCD_DOC_KIND_ID) ||
                    docKindId.equals(LegalDocConstants.ACCOUNT_DOC_REVISED_UCD_DOC_KIND_ID))
                return true;
            else if (docKindId.equals(ThesisConstants.CONTRACT_DOC_KIND_SUP_AGREEMENT_ID))
                return true;
            else if (docKindId.equals(ThesisConstants.CONTRACT_DOC_KIND_AN_CONTRACT_ID))
                return false;
            else if (docKindId.equals(ThesisConstants.CONTRACT_DOC_KIND_CONTRACT_ID))
                return true;
        }
        return false;
    }

    /**
     * Default "LGI sign required" per document kind. Documents with no kind, or an unlisted kind,
     * default to false.
     */
    protected boolean getDefaultLgiSignRequred(Doc doc) {
        // Lists the same kinds in the same order as isDefaultLgiSignLocked, so a new kind needs an
        // entry in both chains to be handled consistently.
        if (doc.getDocKind() != null) {
            UUID docKindId = doc.getDocKind().getId();
            if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_ACT_DOC_KIND_ID))
                return true;
            else if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_TAKING_OVER_ACT_DOC_KIND_ID))
                return true;
            else if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_WAYBILL_DOC_KIND_ID))
                return true;
            else if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_UNIWAYBILL_DOC_KIND_ID))
                return true;
            else if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_BILL_DOC_KIND_ID))
                return false;
            else if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_INVOICE_DOC_KIND_ID) ||
                    docKindId.equals(LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID) ||
                    docKindId.equals(LegalDocConstants.ACCOUNT_DOC_INVOICE_CORRECTION_DOC_KIND_ID) ||
                    docKindId.equals(LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_CORRECTION_DOC_KIND_ID))
                return false;
            else if (docKindId.equals(LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID) ||
                    docKindId.equals(LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID) ||
                    docKindId.equals(LegalDocConstants.ACCOUNT_DOC_UCD_DOC_KIND_ID) ||
                    docKindId.equals(LegalDocConstants.ACCOUNT_DOC_REVISED_UCD_DOC_KIND_ID))
                return true;
            else if (docKindId.equals(ThesisConstants.CONTRACT_DOC_KIND_SUP_AGREEMENT_ID))
                return true;
            else if (docKindId.equals(ThesisConstants.CONTRACT_DOC_KIND_AN_CONTRACT_ID))
                return false;
            else if (docKindId.equals(ThesisConstants.CONTRACT_DOC_KIND_CONTRACT_ID))
                return true;
        }
        return false;
    }

    /**
     * Includes existing documents in the package. The steps run in order: the unsaved check, a
     * count pre-check, the type dialog, a multi-select lookup, then reloading, filtering, the
     * process and count checks, and one commit per accepted document.
     */
    protected class AddAction extends BaseAction {

        /**
         * Extra lookup parameters. They are merged last in openCardLookup, so they override the
         * defaults such as "contractor".
         */
        protected Map<String, Object> lookupParams = new HashMap<>();

        public AddAction(String id, Map<String, Object> lookupParams) {
            super(id);
            this.lookupParams = lookupParams;
        }

        public AddAction(String id) {
            super(id);
        }

        @Override
        public void actionPerform(Component component) {
            if (checkUnsave()) return;
            // Uses 1 because the selection size is not yet known. Example: with 30 documents
            // already in the package, the action stops before any dialog opens. The real count is
            // checked again after the lookup.
            if (checkDocCountLimitExceeded(1)) return;

            // The package's own entity name is passed to the type dialog as the fallback meta
            // class.
            String fallbackMC = cardDs.getMetaClass().getName();
            List<String> includedDocTypes = getAllowedIncludedDocTypes();

            DocTypeSelect.runDialogWithMetaClasses(
                    DocTypeSelectMode.SELECT,
                    includedDocTypes,
                    fallbackMC,
                    new AfterSelectAction() {
                        @Override
                        public void afterSelect(@Nullable String selectedMetaClass) {
                            openCardLookup(selectedMetaClass);
                        }
                    });
        }

        protected void openCardLookup(String entityName) {
            // A null name from the type dialog ends the action without opening a lookup.
            if (entityName == null) return;
            Map<String, Object> params = new HashMap<>();
            // These parameters go to the browse screen. They pass the package, the package's
            // contractor and edmInbound=false, and the selection is still filtered again below by
            // membership and contractor.
            params.put("exclItem", cardDs.getItem());
            params.put("exclPackageDocExists", 1);
            params.put("contractor", getItem().getContractor());
            params.put("edmInbound", false);
            params.putAll(lookupParams);

            // Multi-select is enabled, so handleLookup may receive several documents at once.
            WindowParams.MULTI_SELECT.set(params, true);
            openLookup(entityName + ".browse", new Window.Lookup.Handler() {
                public void handleLookup(Collection items) {
                    if (items != null && items.size() > 0) {
                        // Refreshing first lets isDocExists see documents added by others since
                        // the frame loaded, so filterDocsToAdd can drop them.
                        cardDocsDs.refresh();

                        // Selected documents are reloaded with the "package-doc" view before
                        // filtering. Documents that can no longer be loaded are silently dropped.
                        Collection<Doc> filteredItems = filterDocsToAdd(reloadDocsToAdd(items));

                        // The checks run on the filtered set, so a single document with an active
                        // process rejects the whole selection. The count limit also applies to the
                        // filtered size.
                        if (!checkDocWithActiveProcess(filteredItems)
                                && !checkDocCountLimitExceeded(filteredItems.size())) {
                            for (Doc doc : filteredItems) {
                                addDocToDocs(doc);
                            }
                        }

                        // Runs whether or not the checks passed, so the table reflects whatever
                        // other users committed in the meantime.
                        cardDocsDs.refresh();
                    }
                }
            }, WindowManager.OpenType.THIS_TAB, params);
        }

        /**
         * Loads each document separately through unsecuredDataService, one request per selected
         * item, and keeps the selection order.
         */
        protected Collection<Doc> reloadDocsToAdd(Collection<Doc> docs) {
            List<Doc> result = new ArrayList<>(docs.size());
            for (Doc doc : docs) {
                LoadContext<Doc> loadContext = new LoadContext(Doc.class)
                        .setId(doc.getId()).setView("package-doc");
                Doc reloadedDoc = unsecuredDataService.load(loadContext);
                if (reloadedDoc != null) {
                    result.add(reloadedDoc);
                }
            }
            return result;
        }

        /**
         * Example: the package contractor is A, and the selection holds doc1 (contractor A, not
         * yet included), doc2 (contractor B) and doc3 (already included). Only doc1 is kept.
         * getItem().getContractor() must be non-null, which isApplicable guarantees.
         */
        protected Collection<Doc> filterDocsToAdd(Collection<Doc> docs) {
            ArrayList<Doc> filteredList = new ArrayList<>(docs.size());
            for (Doc doc : docs) {
                // A document is accepted only when it is not already in the package and has the
                // same contractor as the package. Documents with no contractor are excluded.
                boolean checkContractor = !isDocExists(doc.getId())
                        && doc.getContractor() != null
                        && doc.getContractor().getId().equals(getItem().getContractor().getId());

                if (checkContractor) {
                    filteredList.add(doc);
                }
            }
            return filteredList;
        }

        protected void addDocToDocs(Doc doc) {
            // A document that already belongs to any package is skipped, so it is never moved
            // between packages from here.
            if (doc != null && doc.getPackageDoc() == null) {
                doc.setPackageDoc(getItem());
                // The default flag comes from the document kind. Example: a UTD kind gives true,
                // so an outgoing status of null becomes REQUIRED in the step below.
                doc.setLgiSignRequired(getDefaultLgiSignRequred(doc));
                // The outgoing status is only overwritten while it is still in a pre-signing state
                // (null, NOT_REQUIRED or REQUIRED). Later states survive inclusion.
                if (doc.getLgiSigningOutStatus() == null ||
                        doc.getLgiSigningOutStatus().equals(DocLgiSigningStatus.NOT_REQUIRED) ||
                        doc.getLgiSigningOutStatus().equals(DocLgiSigningStatus.REQUIRED)) {
                    doc.setLgiSigningOutStatus(
                            doc.getLgiSignRequired() ? DocLgiSigningStatus.REQUIRED : DocLgiSigningStatus.NOT_REQUIRED
                    );
                }
                // A REQUIRED or later incoming status is kept. Only null or NOT_REQUIRED is raised
                // to REQUIRED.
                if (doc.getLgiSigningInStatus() == null ||
                        doc.getLgiSigningInStatus().equals(DocLgiSigningStatus.NOT_REQUIRED)) {
                    doc.setLgiSigningInStatus(DocLgiSigningStatus.REQUIRED);
                }

                // Используем непривилегированный сервис чтобы коммитить документы,
                // к которым пользователь может не иметь доступа.
                CommitContext commitContext = new CommitContext(new Entity[0]).addInstanceToCommit(doc);
                unsecuredDataService.commit(commitContext, Doc.class);
            }
        }

        @Override
        protected boolean isPermitted() {
            // Not permitted unless the user can change documents and at least one includable type
            // is readable.
            return isCurrentUserCanChangeDocs() && !getAllowedIncludedDocTypes().isEmpty();
        }

        @Override
        protected boolean isApplicable() {
            // Including documents needs a contractor on the package, because candidates are
            // matched against it.
            return !getItem().getEdmInbound()
                    && !getItem().getLocked()
                    && getItem().getContractor() != null
                    && (getItem().getJbpmProcessId() == null
                    || (isEdmSendingImprovement() && isCardAssignmentToUser()));
        }
    }

    /**
     * Creates a new document in the package. After the same unsaved and count checks as inclusion,
     * the user picks a creatable type, and the new document is given the package, the package
     * contractor and the signing defaults before its editor is used.
     */
    protected class CreateAction extends BaseAction {
        protected Map<String, Object> lookupParams = new HashMap<>();

        public CreateAction(String id, Map<String, Object> lookupParams) {
            super(id);
            this.lookupParams = lookupParams;
        }

        public CreateAction(String id) {
            super(id);
        }

        @Override
        public void actionPerform(Component component) {
            if (checkUnsave()) return;
            if (checkDocCountLimitExceeded(1)) return;

            String fallbackMC = cardDs.getMetaClass().getName();
            List<String> includedDocTypes = getAllowedCreatedDocTypes();
            // Runs in CREATE mode with the types the user may create, which can differ from the
            // include list.
            DocTypeSelect.runDialogWithMetaClasses(
                    DocTypeSelectMode.CREATE,
                    includedDocTypes,
                    fallbackMC,
                    new AfterSelectAction() {
                        @Override
                        public void afterSelect(@Nullable String selectedMetaClass) {
                            openDocCreator(selectedMetaClass);
                        }
                    });
        }

        /**
         * A null type name ends the action. The creator is built by documentTools from the
         * document type, with IN_TEMPLATES set to false.
         */
        protected void openDocCreator(String entityName) {
            if (entityName == null) return;
            Map<String, Object> params = new HashMap<>();
            ThesisScreenParameters.DOC_TYPE.set(params, entityName);
            ThesisScreenParameters.IN_TEMPLATES.set(params, false);

            DocCreatorWindow creator = documentTools.createDocEditorOrDocCreator(params);

            // The close listener receives cardDocsDs. Its beforeOpen override ties the new
            // document to the package and sets its contractor and signing fields.
            creator.addListener(new CommonDocCreatorCloseListener(
                    creator,
                    WindowManager.OpenType.THIS_TAB,
                    cardDocsDs) {
                @Override
                protected void beforeOpen(Doc doc) {
                    super.beforeOpen(doc);
                    doc.setPackageDoc(getItem());
                    // A new document is forced to the package's contractor. For a Contract the
                    // contact person is cleared, as it may belong to the previous contractor.
                    if (!ObjectUtils.equals(getItem().getContractor(), doc.getContractor())) {
                        doc.setContractor(getItem().getContractor());
                        if (doc instanceof Contract) {
                            ((Contract) doc).setContactPerson(null);
                        }
                    }
                    doc.setLgiSignRequired(getDefaultLgiSignRequred(doc));
                    // Always REQUIRED for a new document. On inclusion, by contrast, an existing
                    // REQUIRED or later incoming status is kept.
                    doc.setLgiSigningInStatus(DocLgiSigningStatus.REQUIRED);
                    doc.setLgiSigningOutStatus(doc.getLgiSignRequired() ? DocLgiSigningStatus.REQUIRED : DocLgiSigningStatus.NOT_REQUIRED);
                }

                @Override
                protected Map<String, Object> getEditorParams() {
                    Map<String, Object> params = super.getEditorParams();
                    // Passes packageDocFieldWithOpenButton=false to the editor, the same flag that
                    // EditAction sets for existing documents.
                    params.put("packageDocFieldWithOpenButton", Boolean.FALSE);
                    return params;
                }
            });

            // Refreshes the documents however the creator window was closed.
            creator.addListener(new Window.CloseListener() {
                @Override
                public void windowClosed(String actionId) {
                    cardDocsDs.refresh();
                }
            });
        }

        @Override
        protected boolean isPermitted() {
            return isCurrentUserCanChangeDocs() && !getAllowedCreatedDocTypes().isEmpty();
        }

        @Override
        protected boolean isApplicable() {
            return !getItem().getEdmInbound()
                    && !getItem().getLocked()
                    && getItem().getContractor() != null
                    && (getItem().getJbpmProcessId() == null
                    || (isEdmSendingImprovement() && isCardAssignmentToUser()));
        }
    }

    /**
     * Opens the createOutgoingFormalizedDocumentWindow dialog for the package. It passes the
     * package, the expected contractor and justCreated=true, and refreshes the documents when the
     * dialog closes.
     */
    protected class CreateOutgoingFormalizedDocAction extends BaseAction {
        protected Map<String, Object> lookupParams = new HashMap<>();

        public CreateOutgoingFormalizedDocAction(String id, Map<String, Object> lookupParams) {
            super(id);
            this.lookupParams = lookupParams;
        }

        public CreateOutgoingFormalizedDocAction(String id) {
            super(id);
        }

        @Override
        public void actionPerform(Component component) {
            if (checkUnsave()) return;
            if (checkDocCountLimitExceeded(1)) return;

            // The window is opened through the application's window manager as a dialog, not
            // through this frame's openWindow.
            WindowConfig windowConfig = (WindowConfig) AppBeans.get(WindowConfig.NAME);

            Map<String, Object> params = new HashMap<>();
            params.put("justCreated", true);
            params.put("packageDoc", getItem());
            params.put("expectedContractor", getItem().getContractor());
            Window wnd = App.getInstance().getWindowManager()
                    .openWindow(
                            windowConfig.getWindowInfo("createOutgoingFormalizedDocumentWindow"),
                            WindowManager.OpenType.DIALOG, params);

            wnd.addListener(new Window.CloseListener() {
                @Override
                public void windowClosed(String actionId) {
                    cardDocsDs.refresh();
                }
            });
        }

        @Override
        protected boolean isPermitted() {
            // Repeats the screen and AccountDoc CREATE checks.
            // isCreateOutgoingFormalizedDocButtonVisibleByUiPermissions applies the same checks to
            // decide whether the button is visible at all.
            return isCurrentUserCanChangeDocs()
                    && security.isScreenPermitted("createOutgoingFormalizedDocumentWindow")
                    && security.isEntityOpPermitted(AccountDoc.class, EntityOp.CREATE);
        }

        @Override
        protected boolean isApplicable() {
            return !getItem().getEdmInbound()
                    && !getItem().getLocked()
                    && getItem().getContractor() != null
                    && (getItem().getJbpmProcessId() == null
                    || (isEdmSendingImprovement() && isCardAssignmentToUser()));
        }
    }

    /**
     * Replaces the base removal with detaching. Each selected document is reloaded and its
     * packageDoc link is cleared, so documents are never deleted here.
     */
    protected class ExcludeAction extends com.telsaria.cuba.gui.components.actions.ExcludeAction {

        public ExcludeAction(ListComponent target, boolean autocommit, boolean confirm, String id, boolean withIcon, boolean withShortcut) {
            super(target, autocommit, confirm, id);
            // With withIcon false the icon is cleared. With true it is replaced by the standard
            // remove icon.
            if (withIcon)
                this.icon = AppBeans.get(Icons.class).get(CubaIcon.REMOVE_ACTION);
            else
                this.icon = null;
            if (!withShortcut)
                this.setShortcutCombination(null);
        }

        @Override
        protected void doRemove(Set selected, boolean autocommit) {
            // The target's datasource is the one refreshed at the end, which for docsTable is
            // cardDocsDs.
            CollectionDatasource ds = target.getDatasource();
            for (Object item : selected) {
                // Selected items that are not Doc instances are skipped without any message.
                if (item instanceof Doc) {
                    Doc doc = (Doc) item;

                    // Используем непривилегированный сервис для загрузки,
                    // поскольку пользователь может не иметь доступ к Doc.
                    LoadContext<Doc> loadContext = new LoadContext(Doc.class)
                            .setId(doc.getId())
                            .setView("package-doc");
                    Doc reloadedDoc = unsecuredDataService.load(loadContext);
                    // The document is detached only if it still belongs to this package. Documents
                    // that were moved or removed meanwhile are ignored.
                    if (reloadedDoc != null && reloadedDoc.getPackageDoc() != null && reloadedDoc.getPackageDoc().getId().equals(getItem().getId())) {
                        reloadedDoc.setPackageDoc(null);
                        // The flag is reset to false, so a document included again later gets its
                        // default value from addDocToDocs.
                        reloadedDoc.setLgiSignRequired(false);
                        // Only pre-signing statuses are cleared on exclusion. Signing results such
                        // as SIGNED or REFUSED stay on the document.
                        if (reloadedDoc.getLgiSigningInStatus() != null &&
                                (reloadedDoc.getLgiSigningInStatus().equals(DocLgiSigningStatus.NOT_REQUIRED) ||
                                        reloadedDoc.getLgiSigningInStatus().equals(DocLgiSigningStatus.REQUIRED))) {
                            reloadedDoc.setLgiSigningInStatus(null);
                        }
                        if (reloadedDoc.getLgiSigningOutStatus() != null &&
                                (reloadedDoc.getLgiSigningOutStatus().equals(DocLgiSigningStatus.NOT_REQUIRED) ||
                                        reloadedDoc.getLgiSigningOutStatus().equals(DocLgiSigningStatus.REQUIRED))) {
                            reloadedDoc.setLgiSigningOutStatus(null);
                        }

                        // Используем непривилегированный сервис чтобы коммитить документы,
                        // к которым пользователь может не иметь доступа.
                        CommitContext commitContext = new CommitContext(new Entity[0]).addInstanceToCommit(reloadedDoc);
                        unsecuredDataService.commit(commitContext, Doc.class);
                    }
                }
            }
            // The datasource is refreshed once after all commits, rather than removing items
            // locally.
            ds.refresh();
        }

        @Override
        protected boolean isPermitted() {
            // Only the user's right to change documents matters here. Type permissions are not
            // checked for exclusion.
            return isCurrentUserCanChangeDocs();
        }

        @Override
        protected boolean isApplicable() {
            // Combines the base class check with the package conditions. Unlike include and
            // create, exclusion does not require a contractor.
            return super.isApplicable()
                    && !getItem().getEdmInbound()
                    && !getItem().getLocked()
                    && (getItem().getJbpmProcessId() == null
                    || (isEdmSendingImprovement() && isCardAssignmentToUser()));
        }
    }

    /**
     * Opens the registration form as a dialog for the single selected document. A commit closes it
     * with a notification and a refresh.
     */
    protected class RegistrationAction extends AbstractAction {
        protected ListComponent target;

        public RegistrationAction(ListComponent target, String id) {
            super(id);
            this.target = target;
        }

        /**
         * Not an override. RegistrationColumnGenerator calls it per row. Example: a user with READ
         * permission but without the doc_secretary role gets false, so the row shows a status
         * label instead of a link.
         */
        protected boolean isPermitted(Entity entity) {
            if (entity != null) {
                return security.isEntityOpPermitted(entity.getMetaClass(), EntityOp.READ) &&
                        userSessionTools.isCurrentUserInRole("doc_secretary");
            }
            return false;
        }

        @Override
        public void actionPerform(Component component) {
            Set selected = target.getSelected();
            // Works only for a single selection. The registration form registers the document
            // without starting its process.
            if (selected.size() == 1) {
                CollectionDatasource datasource = target.getDatasource();
                Map<String, Object> params = new HashMap<>();
                // The card passed is the datasource's current item, not an element taken from the
                // selected set.
                params.put("card", datasource.getItem());
                params.put("registrationWithoutProcStart", Boolean.TRUE);

                Window registrationForm = openWindow("registration.form",
                        WindowManager.OpenType.DIALOG, params);
                registrationForm.addListener(new Window.CloseListener() {
                    @Override
                    public void windowClosed(String actionId) {
                        Map<String, Object> result = new HashMap<>();
                        // Only the "commit" close shows the notification and refreshes the
                        // documents. Any other close leaves the table as it is.
                        if (actionId.equals("commit")) {
                            showNotification(getMessage("documentRegisteredAndSaved"), NotificationType.HUMANIZED);
                            cardDocsDs.refresh();
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns null when no process supplied a signer code or when no role in cardRolesDs has that
     * code.
     */
    protected CardRole getSignerCardRole() {
        if (signerRoleCode == null) {
            return null;
        }
        CardRole signersCardRole = null;
        // If several roles share the signer code, the last one in the datasource wins.
        for (CardRole item : cardRolesDs.getItems()) {
            if (signerRoleCode.equals(item.getCode())) {
                signersCardRole = item;
            }
        }
        return signersCardRole;
    }

    /**
     * Records which attachment of a non-formalized document is sent via EDM. The action checks the
     * signer's signature, validates the document and resolves the subscriber, creates the package
     * sending once, then adds a sending for the document and its signature details, and marks the
     * incoming status SIGNED.
     */
    protected class EdmAttachmentAction extends AbstractAction {

        protected ListComponent target;

        public EdmAttachmentAction(ListComponent target, String id) {
            super(id);
            this.target = target;
        }

        /**
         * Checks only READ permission on the row's entity. EdmAttachmentColumnGenerator calls it
         * to choose between a link and a label.
         */
        protected boolean isPermitted(Entity entity) {
            if (entity != null) {
                return security.isEntityOpPermitted(entity.getMetaClass(), EntityOp.READ);
            }
            return false;
        }

        @Override
        public void actionPerform(Component component) {
            Set selected = target.getSelected();
            if (selected.size() == 1) {
                CollectionDatasource datasource = target.getDatasource();
                // The document is the datasource's current item. The lookup handler below captures
                // it.
                Doc doc = (Doc) datasource.getItem();

                Map<String, Object> params = new HashMap<>();
                params.put("card", doc);

                // Preselects the attachment recorded earlier, if there is one, in the selection
                // lookup.
                EdmSignatureDetails edmSignatureDetails = docsEdmSignatureDetails.get(doc.getId());
                if (edmSignatureDetails != null && edmSignatureDetails.getAttachment() != null) {
                    params.put("selectedAttachmentId", edmSignatureDetails.getAttachment().getId());
                }

                // Single select, so the handler uses only the first returned item.
                WindowParams.MULTI_SELECT.set(params, false);
                openLookup("wf$Attachment.edmAttachmentSelectLookup", new Window.Lookup.Handler() {
                            public void handleLookup(Collection items) {
                                if (items != null && items.size() > 0) {
                                    CardAttachment cardAttachment = (CardAttachment) items.iterator().next();
                                    // The details are looked up again here instead of reusing the
                                    // outer value. The map may have been rebuilt by a collection
                                    // refresh while the lookup screen was open.
                                    EdmSignatureDetails edmSignatureDetails = docsEdmSignatureDetails.get(doc.getId());
                                    // Work is done only when the chosen attachment differs from
                                    // the one already recorded. Picking the same attachment again
                                    // changes nothing.
                                    if (edmSignatureDetails == null || edmSignatureDetails.getAttachment() == null ||
                                            !edmSignatureDetails.getAttachment().getId().equals(cardAttachment.getId())) {
                                        CardRole signerCardRole = getSignerCardRole();
                                        // A signer must be resolved from the "signerRole" process
                                        // variable and the card roles before any signature can be
                                        // looked up.
                                        if (signerCardRole == null || signerCardRole.getUser() == null) {
                                            showNotification(getMessage("signerRequired"), NotificationType.WARNING);
                                            return;
                                        }
                                        // Returns the signer's latest signature on the chosen
                                        // attachment. A null result shows an error and nothing is
                                        // saved.
                                        String signerLastSignature = signatureService.getLastSignatureByUser(cardAttachment, signerCardRole.getUser());
                                        if (signerLastSignature == null) {
                                            showNotification(getMessage("signatureNotFound"), NotificationType.ERROR);
                                        } else {
                                            // validateCardBeforeSending has already shown the
                                            // error text, so this branch simply returns.
                                            if (!validateCardBeforeSending(doc))
                                                return;

                                            // Without an EDM subscriber for the document, no
                                            // sending records are created.
                                            SubscriberEdm subscriberEdm = legalDocIntegrationService.loadEdmSubscriber(doc);
                                            if (subscriberEdm == null) {
                                                showNotification(getMessage("noEdmSubscriberAssigned"), NotificationType.WARNING);
                                                return;
                                            }

                                            // The package-level sending is shared by all documents
                                            // of the package. It is created only once, on the
                                            // first document sent.
                                            EdmSending packageDocEdmSending = legalDocIntegrationService.loadEdmSending(getItem());

                                            if (packageDocEdmSending == null) {
                                                packageDocEdmSending = createPackageDocEdmSending(getItem(), subscriberEdm);
                                                legalDocIntegrationService.updateEdmSending(packageDocEdmSending);
                                                // The package-level sending is reloaded after saving
                                                // so that the persisted instance becomes the parent
                                                // of the per-document sending.
                                                packageDocEdmSending = legalDocIntegrationService.loadEdmSending(getItem());
                                            }

                                            // The document sending is linked to the package
                                            // sending as its parent.
                                            EdmSending edmSending = createEdmSending(doc, subscriberEdm, packageDocEdmSending);

                                            // The signature details are written before the sending
                                            // is updated. The previous patched content id is
                                            // carried over when details already exist.
                                            legalDocIntegrationService.
                                                    createOrUpdateEdmSignatureDetails(
                                                            doc,
                                                            cardAttachment,
                                                            signerCardRole.getUser(),
                                                            edmSignatureDetails != null ? edmSignatureDetails.getPatchedContentId() : null,
                                                            signerLastSignature);
                                            legalDocIntegrationService.updateEdmSending(edmSending);

                                            // Only null, NOT_REQUIRED and REQUIRED become SIGNED.
                                            // Final states such as REFUSED or INVALID_SIGNATURE
                                            // are left untouched.
                                            if (doc.getLgiSigningInStatus() == null
                                                    || DocLgiSigningStatus.NOT_REQUIRED.equals(doc.getLgiSigningInStatus())
                                                    || DocLgiSigningStatus.REQUIRED.equals(doc.getLgiSigningInStatus())) {
                                                doc.setLgiSigningInStatus(DocLgiSigningStatus.SIGNED);
                                                // Committed through dataManager, unlike the
                                                // sign-required checkbox, which commits through
                                                // unsecuredDataService.
                                                dataManager.commit(doc);
                                            }

                                            // The refresh rebuilds docsEdmSignatureDetails through
                                            // the collection listener, and the repaint regenerates
                                            // the cells so the new attachment name shows.
                                            cardDocsDs.refresh();
                                            docsTable.repaint();
                                        }
                                    }
                                }
                            }
                        },
                        WindowManager.OpenType.THIS_TAB, params);
            }
        }

        /**
         * Package-level sending of type PACKAGE. It copies the lock flag from the package, starts
         * in state UNDEFINED and never requires a response signature.
         */
        protected EdmSending createPackageDocEdmSending(PackageDoc packageDoc, SubscriberEdm subscriberEdm) {
            EdmSending edmSending = metadata.create(EdmSending.class);
            edmSending.setEdmSendingType(EdmSendingType.PACKAGE);
            edmSending.setLocked(getItem().getLocked());
            edmSending.setCard(packageDoc);
            edmSending.setEdmState(EdmState.UNDEFINED);
            edmSending.setResponseSignatureRequired(false);
            edmSending.setSubscriberEdm(subscriberEdm);
            return edmSending;
        }

        /**
         * Per-document sending of type PACKAGE_DOCUMENT. It also copies the package lock flag and
         * starts in state UNDEFINED.
         */
        protected EdmSending createEdmSending(Doc doc, SubscriberEdm subscriberEdm, EdmSending packageDocEdmSending) {
            EdmSending edmSending = metadata.create(EdmSending.class);
            edmSending.setEdmSendingType(EdmSendingType.PACKAGE_DOCUMENT);
            edmSending.setLocked(getItem().getLocked());
            edmSending.setCard(doc);
            edmSending.setEdmState(EdmState.UNDEFINED);
            // The response signature follows the document's own lgiSignRequired flag, whereas the
            // package-level sending never requires it.
            edmSending.setResponseSignatureRequired(doc.getLgiSignRequired());
            edmSending.setSubscriberEdm(subscriberEdm);
            edmSending.setParentEdmSending(packageDocEdmSending);
            return edmSending;
        }

        /**
         * StringUtils.isBlank treats null, empty and whitespace-only text as no error. Any other
         * text is shown as an error and stops the sending.
         */
        protected boolean validateCardBeforeSending(TsCard card) {
            String errorMessage = legalDocIntegrationService.validateNonformalizedCardToSending(card);
            if (StringUtils.isBlank(errorMessage)) {
                return true;
            } else {
                showNotification(errorMessage, NotificationType.ERROR);
                return false;
            }
        }
    }

    /**
     * Edit action whose window params open documents without security constraints. It picks the
     * editor from the concrete class of the selected document and refreshes the documents after
     * the editor closes.
     */
    protected class EditAction extends com.telsaria.cuba.gui.components.actions.EditAction {
        public EditAction(ListComponent target, WindowManager.OpenType openType, String id, boolean withIcon, boolean withShortcut) {
            super(target, openType, id);
            // With withIcon false the icon is cleared. With true the base class icon is kept.
            if (!withIcon)
                this.icon = null;
            if (!withShortcut)
                this.setShortcutCombination(null);

            Map<String, Object> params = new HashMap<>();
            params.put("packageDocFieldWithOpenButton", Boolean.FALSE);
            // Documents are opened without security constraints but read-only where constraints
            // would forbid access, so package members the user cannot normally read can still be
            // viewed.
            params.put("useSecurityConstraints", Boolean.FALSE);
            params.put("readOnlyIfDisallowedByConstraints", Boolean.TRUE);

            this.setWindowParams(params);
        }

        @Override
        public String getWindowId() {
            // A fixed window id, if set, takes priority. Otherwise the editor is chosen from the
            // concrete class of the selected document.
            if (windowId != null)
                return windowId;
            Set selected = target.getSelected();
            WindowConfig windowConfig = (WindowConfig) AppBeans.get(WindowConfig.NAME);
            MetaClass metaClass;
            // Example: a selected Contract row opens the editor registered for the Contract meta
            // class rather than the one for the datasource's Doc class.
            if (selected.size() == 1)
                metaClass = target.getDatasource().getItem().getMetaClass();
            else
                //noinspection deprecation
                metaClass = target.getDatasource().getMetaClass();
            return windowConfig.getEditorScreenId(metaClass);
        }

        @Override
        protected boolean isPermitted() {
            if (target != null && target.getSelected().size() == 1) {
                // A single selection is permitted only with READ on the selected row's own meta
                // class.
                return security.isEntityOpPermitted(((BaseGenericIdEntity) target.getSelected().iterator().next()).getMetaClass(), EntityOp.READ);
            }
            // With no selection or with several selected rows the action stays permitted. The read
            // check applies only to a single selected document.
            return true;
        }

        @Override
        protected void afterWindowClosed(Window window) {
            // Runs after every close of the editor, whether or not the document was saved.
            cardDocsDs.refresh();
        }
    }

    /**
     * Renders one signing-status column. isIn selects the incoming or the outgoing status, and the
     * caption is the localized message for the enum value.
     */
    protected class LgiSigningStatusColumnGenerator implements Table.ColumnGenerator<Doc> {

        private boolean isIn;

        public LgiSigningStatusColumnGenerator(boolean isIn) {
            this.isIn = isIn;
        }

        @Override
        public Component generateCell(Doc doc) {
            DocLgiSigningStatus value = isIn ? doc.getLgiSigningInStatus() : doc.getLgiSigningOutStatus();
            if (value != null) {
                String styleName = null;
                // REQUIRED and any other unlisted status show their caption without a style.
                switch (value) {
                    case SIGNED:
                        styleName = THESIS_LGI_STATUS_SIGNED_STYLE;
                        break;
                    case REFUSED:
                        styleName = THESIS_LGI_STATUS_REFUSED_STYLE;
                        break;
                    case INVALID_SIGNATURE:
                        styleName = THESIS_LGI_STATUS_INVALID_SIGNATURE_STYLE;
                        break;
                    case NOT_REQUIRED:
                        styleName = THESIS_LGI_STATUS_NOT_REQ_STYLE;
                        break;
                }

                Label label = uiComponents.create(Label.class);
                String caption = messages.getMessage(value);
                label.setValue(caption);

                if (styleName != null) {
                    label.setStyleName(styleName);
                }
                return label;
            } else {
                // A null status renders as an empty cell instead of a label.
                return new Table.PlainTextCell("");
            }
        }
    }

    /**
     * Shows the recorded EDM attachment name per row, or a default message when there is none.
     * When built without an action, permitted rows still get a link, but it has no action
     * attached.
     */
    protected class EdmAttachmentColumnGenerator implements Table.ColumnGenerator<Doc> {
        protected EdmAttachmentAction edmAttachmentAction = null;

        public EdmAttachmentColumnGenerator() {
        }

        public EdmAttachmentColumnGenerator(EdmAttachmentAction edmAttachmentAction) {
            this.edmAttachmentAction = edmAttachmentAction;
        }

        @Override
        public Component generateCell(Doc doc) {
            // Relies on docsEdmSignatureDetails having been filled by the collection-change
            // listener set up in init.
            EdmSignatureDetails edmSignatureDetails = docsEdmSignatureDetails.get(doc.getId());

            // The default caption is used when no details exist for the row or the details have no
            // attachment.
            String title = getMessage("undefinedEdmAttachment");
            if (edmSignatureDetails != null && edmSignatureDetails.getAttachment() != null) {
                title = edmSignatureDetails.getAttachment().getName();
            }

            // Queries the document format through the service once for every generated cell.
            boolean isNonFormalized = EdmDocumentFormat.NON_FORMALIZED.equals(legalDocIntegrationService.getEdmDocumentFormat(doc));

            // Only non-formalized documents get a clickable link. Others show the attachment name
            // as plain styled text.
            if (isNonFormalized && (edmAttachmentAction == null || edmAttachmentAction.isPermitted(doc))) {
                LinkButton linkButton = uiComponents.create(LinkButton.class);
                String caption = String.valueOf(title);
                linkButton.setCaption(caption);
                if (edmAttachmentAction != null) {
                    linkButton.setAction(edmAttachmentAction);
                }
                return linkButton;
            } else {
                Label label = uiComponents.create(Label.class);
                String caption = String.valueOf(title);
                label.setValue(caption);
                label.setStyleName(THESIS_LGI_ATTACHMENT_NAME_STYLE);
                return label;
            }
        }
    }

    /**
     * Shows a register link or a status label per row. Built without an action, it shows a link
     * with no action for every unregistered document.
     */
    protected class RegistrationColumnGenerator implements Table.ColumnGenerator<Doc> {
        protected RegistrationAction registrationAction = null;

        public RegistrationColumnGenerator() {
        }

        public RegistrationColumnGenerator(RegistrationAction registrationAction) {
            this.registrationAction = registrationAction;
        }

        @Override
        public Component generateCell(Doc doc) {
            // A null registered flag counts as not registered.
            boolean isRegistered = BooleanUtils.isTrue(doc.getRegistered());
            // The register link is shown only for unregistered documents the user may register. A
            // doc_secretary role and read permission are required when an action is attached.
            if (!isRegistered && (registrationAction == null || registrationAction.isPermitted(doc))) {
                LinkButton linkButton = uiComponents.create(LinkButton.class);
                String caption = getMessage("registrationColumnRegisterAction");
                linkButton.setCaption(caption);
                if (registrationAction != null) {
                    linkButton.setAction(registrationAction);
                }
                return linkButton;
            } else {
                Label label = uiComponents.create(Label.class);
                String caption = isRegistered ?
                        getMessage("registrationColumnRegisteredStatus") :
                        getMessage("registrationColumnNotRegisteredStatus");
                label.setValue(caption);
                label.setStyleName(THESIS_LGI_REGISTERED_STATUS_STYLE);
                return label;
            }
        }
    }

    /**
     * A null edmInbound value counts as outgoing.
     */
    protected class DocOfficeDocKindColumnGenerator implements Table.ColumnGenerator<Doc> {
        @Override
        public Component generateCell(Doc entity) {
            String caption = BooleanUtils.isTrue(entity.getEdmInbound()) ?
                    getMessage("docOfficeDocKindIncomeStatus") :
                    getMessage("docOfficeDocKindOutcomeStatus");
            return new Table.PlainTextCell(caption);
        }
    }

    protected class LgiSignRequiredColumnGenerator implements Table.ColumnGenerator<Doc> {
        /**
         * Example: a user who can change documents, an unlocked outgoing package, an ACT kind and
         * READ permission, but an outgoing status of SIGNED, a running process and no improvement
         * assignment. The final group is then false, so the checkbox is read-only.
         */
        protected boolean isEditable(Doc doc) {
            // Editable either for a user who can change an unlocked package, or for the assignee
            // during EDM sending. Kinds whose default flag is locked are always read-only.
            return (
                    (isCurrentUserCanChangeDocs() && !getItem().getLocked()) ||
                            (isEdmSendingProcessState && isCardAssignmentToUser())
            )
                    && !isDefaultLgiSignLocked(doc)
                    && !getItem().getEdmInbound()
                    && security.isEntityOpPermitted(doc.getMetaClass(), EntityOp.READ)
                    && (
                    isDocLgiSigningOutStatusEditable(doc.getLgiSigningOutStatus()) ||
                            getItem().getJbpmProcessId() == null ||
                            (isEdmSendingImprovement() && isCardAssignmentToUser())
            );
        }

        @Override
        public Component generateCell(Doc entity) {
            final Doc doc = entity;

            CheckBox checkBox = uiComponents.create(CheckBox.class);
            // Editability is evaluated once, when the cell is generated. Later state changes take
            // effect only when the cell is generated again.
            checkBox.setEditable(isEditable(doc));
            // Enabled state mirrors editability, so a read-only checkbox also looks disabled.
            checkBox.setEnabled(checkBox.isEditable());
            checkBox.setValue(doc.getLgiSignRequired());
            // Each toggle is written immediately, with no confirmation and no save of the package.
            checkBox.addValueChangeListener(e -> {
                // Используем непривилегированный сервис для загрузки,
                // поскольку пользователь может не иметь доступ к Doc.
                LoadContext<Doc> loadContext = new LoadContext(Doc.class)
                        .setId(doc.getId())
                        .setView("package-doc");
                Doc reloadedDoc = unsecuredDataService.load(loadContext);
                // Same ownership check as on exclusion. A stale row from another package is not
                // written, but the table is still refreshed.
                if (reloadedDoc != null && reloadedDoc.getPackageDoc() != null && reloadedDoc.getPackageDoc().getId().equals(getItem().getId())) {
                    reloadedDoc.setLgiSignRequired(e.getValue());
                    // The outgoing status follows the checkbox only while it is in a pre-signing
                    // state. For example, a SIGNED status is kept even when the flag changes.
                    if (isDocLgiSigningOutStatusEditable(reloadedDoc.getLgiSigningOutStatus())) {
                        reloadedDoc.setLgiSigningOutStatus(reloadedDoc.getLgiSignRequired() ?
                                DocLgiSigningStatus.REQUIRED :
                                DocLgiSigningStatus.NOT_REQUIRED);
                    }

                    // Используем непривилегированный сервис чтобы коммитить документы,
                    // к которым пользователь может не иметь доступа.
                    CommitContext commitContext =
                            new CommitContext(new Entity[0]).addInstanceToCommit(reloadedDoc);
                    unsecuredDataService.commit(commitContext, Doc.class);
                }
                // Refreshes the table so the status columns are redrawn with the committed values.
                docsTable.refresh();
            });
            return checkBox;
        }
    }

    /**
     * Shows a link captioned with the document's number and date, bound to the edit action when
     * one is given.
     */
    protected class DocInfoLinkColumnGenerator implements Table.ColumnGenerator<Doc> {
        protected EditAction editAction = null;

        public DocInfoLinkColumnGenerator() {
        }

        public DocInfoLinkColumnGenerator(EditAction editAction) {
            this.editAction = editAction;
        }

        @Override
        public Component generateCell(Doc doc) {
            // The date datatype formats the document or registration date according to the session
            // locale.
            Datatype datatype = Datatypes.get("date");
            LinkButton linkButton = uiComponents.create(LinkButton.class);
            String docNumber;
            Date docDate;
            // Registered documents show their registration number and date. Unregistered ones show
            // their own number and date.
            if (!doc.getRegistered()) {
                docNumber = doc.getNumber();
                docDate = doc.getDate();
            } else {
                docNumber = doc.getRegNo();
                docDate = doc.getRegDate();
            }
            // A null number becomes an empty string in the "docInfoLinkColumn" message.
            String caption = formatMessage("docInfoLinkColumn",
                    new Object[]{
                            (docNumber != null ? docNumber : ""),
                            datatype.format(docDate, userSessionSource.getLocale())});

            linkButton.setCaption(caption);
            if (editAction != null) {
                linkButton.setAction(editAction);
            }
            return linkButton;
        }
    }

    /**
     * Replaces any earlier listener. Passing null turns the save requests in checkUnsave into
     * no-ops.
     */
    public void setListener(PackageDocDocsFrameListener listener) {
        this.listener = listener;
    }

    /**
     * Callback implemented by the host screen. checkUnsave is its only caller in this frame.
     */
    public interface PackageDocDocsFrameListener {
        void saveCard(boolean commit);
    }
}
