/*
 * Extends the base process editor with extra settings for a TsProc: states in which a restart is
 * forbidden, per-activity mail toggles, EDE availability and session types, and extra columns in
 * the roles table. init registers the generated columns and listeners once. setItem then fills the
 * item-dependent controls, and postInit hides participant and combined-stage options for the
 * "TaskManagement" process. Role cells are cached per entity so that regenerated columns return
 * the same components. enableDpaActions ties the default-actor create action and the multi-user
 * checkboxes to the selected role. postValidate checks the forbidden states and the EDE settings,
 * and the default actor editor receives extra parameters built from dpaDs.
 */
package com.telsaria.thesis.web.ui.proc;

import com.google.common.collect.Sets;
import com.telsaria.chile.core.datatypes.impl.EnumClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.Notifications;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.OptionsGroup;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.cuba.gui.components.ValidationErrors;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.ListActionType;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.gui.components.WebLabel;
import com.telsaria.thesis.core.app.DefaultProcActorsService;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.app.MailActivityService;
import com.telsaria.thesis.core.app.ProcessInfoService;
import com.telsaria.thesis.core.config.OnlyOfficeConfig;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.MailActivityInfo;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.core.entity.TsProcRole;
import com.telsaria.thesis.core.entity.defaultactor.TsDefaultProcActor;
import com.telsaria.thesis.core.enums.EdeSessionType;
import com.telsaria.thesis.gui.components.data.options.TsEnumOptions;
import com.telsaria.thesis.web.config.TezisWebConfig;
import com.telsaria.workflow.core.entity.DefaultProcActor;
import com.telsaria.workflow.core.entity.OrderFillingType;
import com.telsaria.workflow.core.entity.ProcRole;
import com.telsaria.workflow.gui.app.proc.ProcEditor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class ThesisProcEditor extends ProcEditor {

    protected static final String ORDER_FILLING_TYPE_COLUMN = "orderFillingType";
    protected static final String MULTI_USER_COLUMN = "multiUser";
    protected static final String NOTIFY_WITHOUT_ASSIGNMENT_COLUMN = "notifyWithoutAssignment";
    /**
     * Id of a roles table column that init removes when the layout declares it; the role's
     * assignToCreator value is still read in setCheckBoxesEnabled.
     */
    protected static final String ASSIGN_TO_CREATOR = "assignToCreator";
    protected static final String EDE_SESSION_INITIATOR_AUTHORITIES_COLUMN = "edeSessionInitiatorAuthorities";

    /**
     * Order filling type cell per role entity, filled by OrderFillingTypeColumnGenerator; the
     * multi-user checkbox listener looks a role up here to show or hide its cell.
     */
    protected Map<Entity, Component> orderFillingTypeFieldsMap = new HashMap<>();
    /**
     * Multi-user checkbox per role entity, so a regenerated cell is the same checkbox with its
     * listener, and setCheckBoxesEnabled can reach the selected role's checkbox.
     */
    protected Map<Entity, Component> multiUsersFieldsMap = new HashMap<>();
    /**
     * The create action of dpaTable, fetched in init; enableDpaActions enables it only for a
     * multi-user role or a role with no default actors yet.
     */
    protected CreateAction createDpaAction;

    /**
     * Maps a default actor strategy id to its caption. It is read by the user column of dpaTable,
     * by getWrapperId and when collecting custom strategy ids.
     */
    Map<String, String> procActorAssignmentStrategiesCaptionsMap;

    /**
     * Position the EDE column had when it was last removed, or -1 when it was not found, so that
     * re-adding it can restore the same place.
     */
    protected int edeSessionInitiatorAuthoritiesColumnIndex = -1;

    @Inject
    protected MailActivityService mailActivityService;

    @Inject
    protected OnlyOfficeConfig onlyOfficeConfig;

    @Inject
    protected ThesisConfig thesisConfig;

    @Inject
    protected CheckBox combinedStagesEnabled;

    @Inject
    protected Label combinedStagesEnabledLabel;

    @Inject
    protected CheckBox participantsChangeEnabled;

    @Inject
    protected Label participantsChangeEnabledLabel;

    @Inject
    protected ComponentsFactory componentsFactory;

    @Inject
    protected Notifications notifications;

    @Inject
    protected DefaultProcActorsService defaultProcActorsService;

    @Inject
    protected LookupField<String> addForbidRestartState;

    @Inject
    protected TextField forbidRestartStates;

    @Inject
    protected CheckBox availableMailActivity;

    @Inject
    protected VBoxLayout mailActivityInfosVbox;

    @Inject
    protected Table mailActivityInfosTable;

    @Inject
    protected CollectionDatasource<MailActivityInfo, UUID> mailActivityInfosDs;

    @Inject
    protected Label forbidRestartStatesLabel;

    @Inject
    protected Label forbidProcessRestartLabel;

    @Inject
    protected Label availableForMobileClientLabel;

    @Inject
    protected CheckBox availableForMobileClient;

    @Inject
    protected CheckBox forbidProcessRestart;

    @Inject
    protected TezisWebConfig tezisWebConfig;

    @Inject
    protected LicensingService licensingService;

    @Inject
    protected ProcessInfoService processInfoService;

    @Inject
    protected Label availableEdeLabel;

    @Inject
    protected CheckBox availableEde;

    @Inject
    protected VBoxLayout availableEdeSessionTypesSubVbox;

    @Inject
    protected OptionsGroup<Collection<EdeSessionType>, EdeSessionType> availableEdeSessionTypes;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // Runs after super.init, which sets up dpaTable and its actions; the cast expects the
        // table's CREATE action to be a CreateAction.
        createDpaAction = (CreateAction) dpaTable.getAction(ListActionType.CREATE.getId());

        // The null check keeps init working when the layout has no assignToCreator column.
        Table.Column assignToCreatorColumn = rolesTable.getColumn(ASSIGN_TO_CREATOR);
        if (assignToCreatorColumn != null) {
            rolesTable.removeColumn(assignToCreatorColumn);
        }

        initGeneratedColumns();

        addDatasourceListeners();

        initDefaultProcActorsTable();

        // Loaded once per screen; the dpa user cell generator reads it lazily, only when cells are
        // rendered.
        procActorAssignmentStrategiesCaptionsMap = defaultProcActorsService.getDefaultActorStrategiesCaptionsMap();

        initMailActivityInfosTable();

        // Without the native mobile app license, both the label and the checkbox for mobile
        // availability are hidden.
        if (!licensingService.getNativeMobAppEnabled()) {
            availableForMobileClientLabel.setVisible(false);
            availableForMobileClient.setVisible(false);
        }

        // When EDE is accessible, toggling availableEde adds or removes the role column and
        // enables the session type options; otherwise all four EDE controls are hidden and no EDE
        // listener is registered.
        if (isEdeAccessible()) {
            availableEde.addValueChangeListener(e -> {
                updateEdeSessionInitiatorAuthoritiesColumnVisible();
                availableEdeSessionTypes.setEnabled(availableEde.getValue());
                availableEdeSessionTypesSubVbox.setEnabled(availableEde.getValue());
            });

            // Only COLLABORATE and REVIEW are offered as session types.
            availableEdeSessionTypes.setOptions(new TsEnumOptions(EdeSessionType.class,
                    new EnumClass[]{EdeSessionType.COLLABORATE, EdeSessionType.REVIEW}));

            // Each change copies the selected types into a new list and stores it on the process
            // through updateAvailableEdeSessionTypesList.
            availableEdeSessionTypes.addValueChangeListener(e ->
                    getItem().updateAvailableEdeSessionTypesList(new ArrayList<>(availableEdeSessionTypes.getValue())));

            // The initial enabled state follows availableEde as it is during init; the listener
            // above keeps it in step afterwards.
            availableEdeSessionTypes.setEnabled(availableEde.getValue());
            availableEdeSessionTypesSubVbox.setEnabled(availableEde.getValue());
        } else {
            availableEde.setVisible(false);
            availableEdeLabel.setVisible(false);
            availableEdeSessionTypes.setVisible(false);
            availableEdeSessionTypesSubVbox.setVisible(false);
        }
    }

    protected void initMailActivityInfosTable() {
        // activity name column generator
        mailActivityInfosTable.addGeneratedColumn("activityName", entity -> {
            MailActivityInfo info = (MailActivityInfo) entity;
            Label label = componentsFactory.createComponent(Label.class);
            // The activity name is used as a message key in the process's own messages pack, so
            // the caption is localized per process.
            label.setValue(messages.getMessage(getItem().getMessagesPack(), info.getActivityName()));

            return label;
        });

        // 'active' column generator
        mailActivityInfosTable.addGeneratedColumn("mailEnabled", entity -> {
            MailActivityInfo info = (MailActivityInfo) entity;
            CheckBox checkBox = componentsFactory.createComponent(CheckBox.class);
            checkBox.setValue(info.getMailEnabled());
            // The checkbox writes straight to the MailActivityInfo entity shown in the row.
            checkBox.addValueChangeListener(e ->
                    info.setMailEnabled(e.getValue())
            );

            return checkBox;
        });
    }

    @Override
    public void setItem(Entity item) {
        // super.setItem must run first so that getItem returns the new TsProc in the steps below.
        super.setItem(item);
        initAddForbidRestartState();
        initMailActivityInfos();

        // The session type selection is loaded from the edited process.
        availableEdeSessionTypes.setValue(((TsProc) item).getAvailableEdeSessionTypesList());

        // Shows or removes the roles table's EDE column to match the loaded process.
        updateEdeSessionInitiatorAuthoritiesColumnVisible();
    }

    /**
     * EDE features need all three flags: the attach-edit setting, the office integration setting
     * and the license for external document editing.
     */
    protected boolean isEdeAccessible() {
        return thesisConfig.getAttachEditUseEde()
                && onlyOfficeConfig.getIntegrationEnable()
                && licensingService.getExternalDocEditingIntegrationEnabled();
    }

    protected void updateEdeSessionInitiatorAuthoritiesColumnVisible() {
        // Called from setItem and on every availableEde change; the column is present only when
        // EDE is accessible and the process has EDE available.
        if (isEdeAccessible() && getItem().getAvailableEde()) {
            initEdeSessionInitiatorAuthoritiesColumn();
        } else {
            hideEdeSessionInitiatorAuthoritiesColumn();
        }
    }

    protected void initMailActivityInfos() {
        // The box is only made visible here, never hidden; afterwards the checkbox listener below
        // keeps it in sync with availableMailActivity.
        if (BooleanUtils.isTrue(getItem().getAvailableMailActivity())) {
            mailActivityInfosVbox.setVisible(true);
        }

        availableMailActivity.addValueChangeListener(e ->
                mailActivityInfosVbox.setVisible(BooleanUtils.isTrue(e.getValue())));

        Set<String> disabledStates = mailActivityService.getDisabledMailActivityStates(getItem());
        // A process with no infos gets the service defaults minus disabled states; for example
        // defaults for A, B and C with B disabled add only A and C.
        if (getItem().getMailActivityInfos() == null || getItem().getMailActivityInfos().isEmpty()) {
            List<MailActivityInfo> defaultMailActivityInfos =
                    mailActivityService.initDefaultMailActivityInfos(getItem());

            for (MailActivityInfo mailActivityInfo : defaultMailActivityInfos) {
                if (CollectionUtils.isEmpty(disabledStates)
                        || !disabledStates.contains(mailActivityInfo.getActivityName())) {
                    mailActivityInfosDs.addItem(mailActivityInfo);
                }
            }
        } else {
            // Existing infos are excluded from the datasource view instead of being added or
            // removed.
            excludeDisabledMailActivityStates(disabledStates);
        }
    }

    /**
     * A null or empty set leaves every item in place.
     */
    protected void excludeDisabledMailActivityStates(Set<String> disabledMailActivityStates) {
        if (CollectionUtils.isNotEmpty(disabledMailActivityStates)) {
            // Iterates over a copy because excludeItem changes the datasource's items during the
            // loop.
            for (MailActivityInfo info : new ArrayList<>(mailActivityInfosDs.getItems())) {
                if (disabledMailActivityStates.contains(info.getActivityName())) {
                    mailActivityInfosDs.excludeItem(info);
                }
            }
        }
    }

    protected void initAddForbidRestartState() {
        // For process keys listed in the config, all five forbid-restart controls are hidden and
        // no listener is registered, so the settings stay read-only.
        if (tezisWebConfig.getNotEditableForbidRestartProcCodes().contains(getItem().getJbpmProcessKey())) {
            forbidProcessRestartLabel.setVisible(false);
            forbidProcessRestart.setVisible(false);

            addForbidRestartState.setVisible(false);
            forbidRestartStates.setVisible(false);
            forbidRestartStatesLabel.setVisible(false);
            return;
        }

        refreshAddForbidRestartStateOptions();
        refreshForbidRestartStatesEditable();

        // add the selected state to the forbidden ones and clear the field
        addForbidRestartState.addValueChangeListener(e -> {
            if (e.getValue() != null) {
                getItem().addForbidRestartState(e.getValue());
            }
            addForbidRestartState.setValue(null);
        });

        // update options and editability when forbid restart properties change
        procDs.addItemPropertyChangeListener(e -> {
            // Adding a state changes forbidRestartStates, which refreshes the options so that the
            // added state drops out of the lookup.
            if ("forbidRestartStates".equals(e.getProperty())) {
                refreshAddForbidRestartStateOptions();
            } else if ("forbidProcessRestart".equals(e.getProperty())) {
                refreshForbidRestartStatesEditable();
            }
        });
    }

    protected void refreshAddForbidRestartStateOptions() {
        addForbidRestartState.setOptionsList(getForbidRestartStateOptions());
    }

    protected List getForbidRestartStateOptions() {
        // The options are the process states not yet forbidden, in state order; for example states
        // [A, B, C] with [B] forbidden give [A, C].
        return ListUtils.removeAll(getItem().getStatesList(), getItem().getForbidRestartStatesList());
    }

    protected void refreshForbidRestartStatesEditable() {
        // Both controls are editable only when forbidProcessRestart is exactly TRUE; null counts
        // as false.
        addForbidRestartState.setEditable(Boolean.TRUE.equals(getItem().getForbidProcessRestart()));
        forbidRestartStates.setEditable(Boolean.TRUE.equals(getItem().getForbidProcessRestart()));
    }

    @Override
    public TsProc getItem() {
        // Narrows the edited item to TsProc for the rest of the screen.
        return (TsProc) super.getItem();
    }

    @Override
    protected void postInit() {
        super.postInit();

        // Runs in postInit, after the item is set, so the process code is available.
        if ("TaskManagement".equals(getItem().getCode())) {
            initFieldsForTaskManagement();
        }
    }

    protected void initFieldsForTaskManagement() {
        participantsChangeEnabled.setVisible(false);
        participantsChangeEnabledLabel.setVisible(false);
        combinedStagesEnabled.setVisible(false);
        combinedStagesEnabledLabel.setVisible(false);
    }

    protected void addDatasourceListeners() {
        // Any change to the default actors or to the roles collection re-evaluates the create
        // action and the multi-user checkbox of the selected role.
        dpaDs.addCollectionChangeListener(e -> enableDpaActions());
        rolesDs.addCollectionChangeListener(e -> enableDpaActions());
    }

    protected boolean multiUserFieldEditable(ProcRole pr) {
        // Whether a role's multi-user flag may be edited is decided by processInfoService.
        return processInfoService.isMultiUserProcRole(pr);
    }

    protected void initGeneratedColumns() {
        // Initialize multi-user column
        rolesTable.addGeneratedColumn(MULTI_USER_COLUMN, entity -> {

            // Returning the cached checkbox keeps its listener and state when the table
            // regenerates cells, for example after repaint.
            if (multiUsersFieldsMap.containsKey(entity)) {
                return multiUsersFieldsMap.get(entity);
            }

            ProcRole pr = entity;
            CheckBox checkBox = componentsFactory.createComponent(CheckBox.class);
            checkBox.setValue(pr.getMultiUser());
            if (rolesTable.isEditable()) {
                // A multi-user role with more than one default actor cannot be switched back to
                // single-user here.
                checkBox.setEditable(multiUserFieldEditable(pr) && !isMultiUserAndHaveMultipleDefaultActors(pr));
            } else {
                checkBox.setEditable(false);
            }
            // Toggling multi-user shows the role's order filling cell only for TRUE, repaints the
            // table and re-evaluates the create action, which depends on the multi-user flag.
            checkBox.addValueChangeListener(e -> {
                pr.setMultiUser(e.getValue());

                Component orderFillingComponent = orderFillingTypeFieldsMap.get(entity);
                if (orderFillingComponent != null) {
                    orderFillingComponent.setVisible(Boolean.TRUE.equals(e.getValue()));
                }

                rolesTable.repaint();

                enableDpaActions();
            });

            multiUsersFieldsMap.put(entity, checkBox);

            return checkBox;
        });

        // Initialize Order filling type column
        rolesTable.addGeneratedColumn(ORDER_FILLING_TYPE_COLUMN, getOrderFillingTypeColumnGenerator());

        rolesTable.addGeneratedColumn(NOTIFY_WITHOUT_ASSIGNMENT_COLUMN, entity -> {

            TsProcRole pr = (TsProcRole) entity;

            CheckBox checkBox = componentsFactory.createComponent(CheckBox.class);
            checkBox.setValue(pr.getNotifyWithoutAssignment());
            // Editable only while the roles table is editable; changes go straight to the
            // TsProcRole.
            checkBox.setEditable(rolesTable.isEditable());

            checkBox.addValueChangeListener(e ->
                    pr.setNotifyWithoutAssignment(e.getValue())
            );

            return checkBox;
        });

        // The column id also serves as the caption's message key.
        rolesTable.getColumn(NOTIFY_WITHOUT_ASSIGNMENT_COLUMN)
                .setCaption(getMessage(NOTIFY_WITHOUT_ASSIGNMENT_COLUMN));
    }

    /**
     * Linear search of the table's columns by string id; returns -1 when none matches.
     */
    protected int getColumnIndex(Table table, String id) {
        List<Table.Column<? extends Entity>> columns = table.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getStringId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Called each time EDE becomes available for the process; it builds a new generator and adds
     * the column again.
     */
    protected void initEdeSessionInitiatorAuthoritiesColumn() {
        Table.ColumnGenerator<? super Entity> generator = entity -> {
            TsProcRole pr = (TsProcRole) entity;

            CheckBox checkBox = componentsFactory.createComponent(CheckBox.class);
            checkBox.setValue(pr.getEdeSessionInitiatorAuthorities());

            boolean editable = rolesTable.isEditable();

            // The "Initiator" role of the "DocumentPreparation" process always gets a read-only
            // checkbox.
            if ("DocumentPreparation".equals(getItem().getCode())
                    && "Initiator".equals(pr.getCode())) {
                editable = false;
            }

            checkBox.setEditable(editable);

            // Two listeners: the first shows an info notification when the flag is switched on,
            // the second stores the value on the role.
            checkBox.addValueChangeListener(e -> {
                if (BooleanUtils.isTrue(e.getValue())) {
                    showEdeSessionInitiatorAuthoritiesNotification();
                }
            });

            checkBox.addValueChangeListener(e ->
                    pr.setEdeSessionInitiatorAuthorities(e.getValue())
            );

            return checkBox;
        };

        // The column goes back to its remembered position while that index is still within the
        // table; for example, removed at 5 with 7 columns now, it returns to 5, and with 4 columns
        // it is appended.
        if (edeSessionInitiatorAuthoritiesColumnIndex >= 0
                && edeSessionInitiatorAuthoritiesColumnIndex < rolesTable.getColumns().size()) {
            rolesTable.addGeneratedColumn(EDE_SESSION_INITIATOR_AUTHORITIES_COLUMN,
                    edeSessionInitiatorAuthoritiesColumnIndex, generator);
        } else {
            rolesTable.addGeneratedColumn(EDE_SESSION_INITIATOR_AUTHORITIES_COLUMN, generator);
        }

        rolesTable.getColumn(EDE_SESSION_INITIATOR_AUTHORITIES_COLUMN)
                .setCaption(getMessage(EDE_SESSION_INITIATOR_AUTHORITIES_COLUMN));
    }

    protected void showEdeSessionInitiatorAuthoritiesNotification() {
        notifications.create()
                .withCaption(messages.getMessage(getClass(), "edeSessionInitiatorAuthoritiesAddedInfo"))
                .withType(Notifications.NotificationType.HUMANIZED)
                .show();
    }

    protected void hideEdeSessionInitiatorAuthoritiesColumn() {
        // The index is recorded before removal; if the column is already gone it becomes -1, so a
        // later re-add appends the column.
        edeSessionInitiatorAuthoritiesColumnIndex =
                getColumnIndex(rolesTable, EDE_SESSION_INITIATOR_AUTHORITIES_COLUMN);

        if (edeSessionInitiatorAuthoritiesColumnIndex >= 0) {
            rolesTable.removeColumn(rolesTable.getColumn(EDE_SESSION_INITIATOR_AUTHORITIES_COLUMN));
        }
    }

    protected boolean isMultiUserAndHaveMultipleDefaultActors(ProcRole pr) {
        // True only when multi-user is TRUE and the role has more than one default actor; null
        // actors count as none.
        return BooleanUtils.isTrue(pr.getMultiUser())
                && pr.getDefaultProcActors() != null && pr.getDefaultProcActors().size() > 1;
    }

    protected void setCheckBoxesEnabled() {
        // Acts only on the selected role's cached checkbox; it does nothing when no role is
        // selected or the cell has not been generated.
        ProcRole pr = rolesDs.getItem();
        if (pr == null) {
            return;
        }

        if (isMultiUserAndHaveMultipleDefaultActors(pr)) {
            if (multiUsersFieldsMap.get(pr) != null) {
                multiUsersFieldsMap.get(pr).setEnabled(false);
            }
        } else {
            // When dpaDs is empty, the checkbox's enabled state is left unchanged.
            if (dpaDs.size() > 0 && multiUsersFieldsMap.get(pr) != null) {
                // With actors present, the checkbox is enabled when the service marks the role
                // multi-user or assignToCreator is TRUE.
                multiUsersFieldsMap.get(pr).setEnabled(multiUserFieldEditable(pr)
                        || BooleanUtils.isTrue(pr.getAssignToCreator()));
            }
        }
    }

    protected void enableDpaActions() {
        ProcRole item = rolesDs.getItem();

        setCheckBoxesEnabled();

        boolean enabled = false;
        if (item != null) {
            // Creating an actor is allowed for a multi-user role or for a role without actors; for
            // example a single-user role with one actor disables it, a multi-user role with three
            // keeps it enabled, and no selection disables it.
            enabled = BooleanUtils.isTrue(item.getMultiUser()) || dpaDs.size() == 0;
        }
        createDpaAction.setEnabled(enabled);
    }

    protected void initDefaultProcActorsTable() {
        // Shows the user's instance name, or, for a strategy-based actor, the strategy caption; an
        // unknown strategy id yields no caption.
        dpaTable.addGeneratedColumn("user", entity -> {
            TsDefaultProcActor procActor = (TsDefaultProcActor) entity;

            User user = procActor.getUser();
            String text = "";
            if (user != null) {
                text = user.getInstanceName();
            } else {
                text = procActorAssignmentStrategiesCaptionsMap.get(procActor.getStrategyId());
            }

            return new Table.PlainTextCell(text);
        });

    }

    @Override
    protected void postValidate(ValidationErrors errors) {
        // Forbidden states missing from the state list are errors; for example forbidden [A, D]
        // against states [A, B, C] reports "D".
        Collection statesNotExists = CollectionUtils.subtract(getItem().getForbidRestartStatesList()
                , getItem().getStatesList());
        if (!statesNotExists.isEmpty()) {
            errors.add(formatMessage("forbiddenStatesDoesNotExists"
                    , StringUtils.join(statesNotExists, ", ")));
        }
        // The EDE checks apply only when EDE is accessible and ticked: at least one session type
        // and at least one role with initiator authorities are required.
        if (isEdeAccessible() && BooleanUtils.isTrue(availableEde.getValue())) {
            if (CollectionUtils.isEmpty(availableEdeSessionTypes.getValue())) {
                errors.add(getMessage("availableEdeSessionTypesNotSelectedWarning"));
            }

            boolean edeSessionInitiatorAuthoritiesExists = false;

            for (ProcRole procRole : rolesDs.getItems()) {
                // The loop stops at the first role whose flag is TRUE.
                if (BooleanUtils.isTrue(((TsProcRole) procRole).getEdeSessionInitiatorAuthorities())) {
                    edeSessionInitiatorAuthoritiesExists = true;
                    break;
                }
            }

            if (!edeSessionInitiatorAuthoritiesExists) {
                errors.add(getMessage("edeSessionInitiatorAuthoritiesNotSelectedWarning"));
            }
        }
    }

    @Override
    protected Map<String, Object> getDefaultProcActorEditorScreenParams() {
        Map<String, Object> params = super.getDefaultProcActorEditorScreenParams();

        Set<String> customDefaultActorsStrategyIds = Sets.newHashSet();
        // Collects the strategy ids of current actors; ids that are not keys of the captions map,
        // including those of user-based actors, are skipped.
        for (DefaultProcActor defaultProcActor : dpaDs.getItems()) {
            String strategyId = ((TsDefaultProcActor) defaultProcActor).getStrategyId();
            if (procActorAssignmentStrategiesCaptionsMap.containsKey(strategyId)) {
                customDefaultActorsStrategyIds.add(strategyId);
            }
        }

        params.put("customDefaultActorsStrategyIds", customDefaultActorsStrategyIds);

        // Adds the sort order indexes to the same parameter map.
        addSortOrdersByWrapperIds(params);

        return params;
    }

    protected void addSortOrdersByWrapperIds(Map<String, Object> params) {
        // Builds two inverse indexes over the default actors: wrapper id to sort orders, and sort
        // order to wrapper ids.
        Map<String, Set<Integer>> sortOrdersByWrapperId = new HashMap<>();
        Map<Integer, Set<String>> wrapperIdsBySortOrder = new HashMap<>();

        // The maps are put into params before they are filled; the loop below fills the same
        // instances, so the editor sees the full content.
        params.put("sortOrdersByWrapperId", sortOrdersByWrapperId);
        params.put("wrapperIdsBySortOrder", wrapperIdsBySortOrder);

        for (DefaultProcActor procActor : this.dpaDs.getItems()) {
            String wrapperId = getWrapperId(procActor);
            // A null sort order counts as 0; for example a user U and a strategy caption S, both
            // at order 1, give {U: [1], S: [1]} and {1: [U, S]}.
            Integer sortOrder = Optional.ofNullable(procActor.getSortOrder()).orElse(0);

            Set<Integer> sortOrders = sortOrdersByWrapperId.get(wrapperId);
            if (sortOrders == null) {
                sortOrdersByWrapperId.put(wrapperId, sortOrders = new HashSet<>());
            }
            sortOrders.add(sortOrder);

            Set<String> wrapperIds = wrapperIdsBySortOrder.get(sortOrder);
            if (wrapperIds == null) {
                wrapperIdsBySortOrder.put(sortOrder, wrapperIds = new HashSet<>());
            }
            wrapperIds.add(wrapperId);
        }
    }

    protected String getWrapperId(DefaultProcActor procActor) {
        // The wrapper id is the user's id as text, or else the strategy caption, so strategy
        // actors that share a caption share one id.
        if (procActor.getUser() != null) {
            return procActor.getUser().getId().toString();
        } else {
            String strategyId = ((TsDefaultProcActor) procActor).getStrategyId();
            return procActorAssignmentStrategiesCaptionsMap.get(strategyId);
        }
    }

    protected OrderFillingTypeColumnGenerator getOrderFillingTypeColumnGenerator() {
        // Factory method that subclasses can override to supply another order filling generator.
        return new OrderFillingTypeColumnGenerator();
    }

    protected class OrderFillingTypeColumnGenerator implements Table.ColumnGenerator {

        @Override
        public Component generateCell(Entity entity) {
            // The cached cell is returned so the multi-user listener and the table work with the
            // same component.
            if (orderFillingTypeFieldsMap.containsKey(entity)) {
                return orderFillingTypeFieldsMap.get(entity);
            }

            ProcRole pr = (ProcRole) entity;

            Component component;
            // An editable table gets a lookup, a read-only table gets a label.
            if (rolesTable.isEditable()) {
                LookupField<String> orderFillingTypeLookup = componentsFactory.createComponent(LookupField.class);

                // Options map each type's localized caption to its id, covering every
                // OrderFillingType value.
                Map<String, String> types = new HashMap<>();

                for (OrderFillingType oft : OrderFillingType.values()) {
                    types.put(messages.getMessage(oft), oft.getId());
                }

                orderFillingTypeLookup.setOptionsMap(types);
                // A role with no order filling type shows the id "P".
                orderFillingTypeLookup.setValue(
                        pr.getOrderFillingType() != null
                                ? pr.getOrderFillingType().getId()
                                : "P"
                );
                orderFillingTypeLookup.setWidth("100%");
                // The lookup is visible only while the role is multi-user; the multi-user checkbox
                // listener toggles it afterwards.
                orderFillingTypeLookup.setVisible(pr.getMultiUser());
                orderFillingTypeLookup.setEditable(rolesTable.isEditable());
                orderFillingTypeLookup.setNullOptionVisible(false);

                orderFillingTypeLookup.addValueChangeListener(e ->
                        pr.setOrderFillingType(OrderFillingType.fromId(e.getValue()))
                );

                component = orderFillingTypeLookup;

            } else {
                // The label is created by name and cast to WebLabel; it stays empty when the role
                // has no order filling type.
                component = componentsFactory.createComponent("label");
                if (pr.getOrderFillingType() != null)
                    ((WebLabel) component).setValue(pr.getOrderFillingType());
            }

            // Cached in both branches; the multi-user listener finds the cell here by role entity.
            orderFillingTypeFieldsMap.put(entity, component);

            return component;
        }
    }
}
