/*
 * Customises the workflow card-roles frame, which shows a table of process participants on a card.
 * It adds avatar styles in user pickers, a lock/unlock column for read-only roles, and extra rows
 * within one role and sort order, ordered by an inner sort order. It also generates checkbox,
 * duration and time-unit columns, and adds voice commands that focus a role's user field. Row
 * editability combines frame editability, the role's readonly flag, appointments, administrator
 * status and a configurable-readonly mode. A shared scroll listener selects and scrolls to each
 * newly added row, and is muted during bulk fills. Validation covers all card roles on process
 * forms, otherwise only roles of processes whose roles changed.
 */
package com.telsaria.thesis.web.ui.common.cardroles;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Embedded;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaPickerField;
import com.telsaria.cuba.web.widgets.CubaTable;
import com.telsaria.thesis.core.app.DefaultProcActorsService;
import com.telsaria.thesis.core.app.FormatTools;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.TsCardRole;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.entity.defaultactor.TsDefaultProcActor;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationService;
import com.telsaria.thesis.gui.app.cardroles.CardRolesValidator;
import com.telsaria.thesis.web.app.appointment.AppointmentPolicy;
import com.telsaria.thesis.web.app.appointment.WebAppointments;
import com.telsaria.thesis.web.app.cache.UsersClientCache;
import com.telsaria.thesis.web.ui.common.avatar.UserIconStyleController;
import com.telsaria.thesis.web.voice.VoiceAction;
import com.telsaria.thesis.web.voice.VoiceActionsRegistry;
import com.telsaria.thesis.web.voice.VoiceCommandHandler;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;
import com.telsaria.thesis.web.voice.VoiceControlManager;
import com.telsaria.thesis.web.voice.impl.SimpleVoiceAction;
import com.telsaria.thesis.web.voice.utils.VoiceControlUtils;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.DefaultProcActor;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;
import com.telsaria.workflow.core.global.TimeUnit;
import com.telsaria.workflow.gui.app.base.CardRolesFrame;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.StyleGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class TsCardRolesFrame extends CardRolesFrame {

    /**
     * Theme paths of the icons shown in the readonly column: the lock when the card role is
     * read-only, the unlocked lock otherwise.
     */
    protected static final String LOCK_ICON = "icons/lock.png";
    protected static final String UNLOCKED_LOCK_ICON = "icons/unlocked-lock.png";
    /**
     * Fixed pixel widths for the generated checkbox and readonly columns and for the duration
     * column.
     */
    protected static final int BOOLEAN_COLUMN_WIDTH = 40;
    protected static final int DURATION_COLUMN_WIDTH = 85;

    /**
     * Last value passed to setEditable. disableEditableIfProcIsNotEditable forces the parent state
     * to false without touching this copy, so the value can be restored when the procedure allows
     * editing again.
     */
    protected boolean savedEditable = true;
    /**
     * When true, the readonly column is always shown, as toggle buttons if the frame is editable.
     * Every non-null card role also counts as editable, and participant adding is never disabled.
     */
    protected boolean readonlyColumnConfigurable = false;
    protected boolean addUserEnabled = true;
    /**
     * Makes init() run the parent initialisation and listener registration only once, even if
     * init() is called again.
     */
    protected boolean inited = false;
    /**
     * Filled from the legal document service in setCard. isNeedRole reads it to drop the
     * EdmCurator role in the Endorsement process.
     */
    protected boolean cardHasFormalizedDocuments = false;
    /**
     * Id of the latest card role added while the scroll listener was enabled.
     * generateUserFieldComponent focuses that row's user field.
     */
    protected UUID lastAddedRoleId;

    /**
     * Ids of processes whose card roles were edited or added, collected by the cardRolesDs
     * listeners. Outside process forms, this set limits which roles are validated.
     */
    protected Set<UUID> modifiedCardRolesProcIds = new HashSet<>();
    /**
     * Style names cached per user id: option styles for dropdown entries here, and field styles
     * for the selected value in lookupStyles.
     */
    protected Map<UUID, String> filterSelectStyles = new HashMap<>();
    protected Map<UUID, String> lookupStyles = new HashMap<>();

    @Inject
    protected DataService dataService;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected FormatTools formatTools;
    @Inject
    protected DefaultProcActorsService defaultProcActorsService;
    @Inject
    protected FileStorageService fileStorageService;
    @Inject
    protected Configuration configuration;
    @Inject
    protected UserIconStyleController userIconStyleController;
    @Inject
    protected CardRolesValidator cardRolesValidator;
    @Inject
    protected LegalDocIntegrationService legalDocIntegrationService;
    @Inject
    protected UsersClientCache<User> usersClientCache;
    @Inject
    protected AppointmentPolicy appointmentPolicy;
    @Inject
    protected WebAppointments appointments;

    /**
     * Created in init(); fillMissingRoles, setScrollListenerEnabled and initDefaultActors
     * dereference it and so depend on init having run.
     */
    private CardRolesScrollListener scrollListener;

    @Override
    public LookupPickerField<TsUser> initCardRoleField(CardRole cardRole, User value) {
        LookupPickerField<TsUser> pickerField = super.initCardRoleField(cardRole, value);
        initCardRolePickerField(pickerField, value);
        pickerField.setEditable(pickerField.isEditable() && isEditableByAppointment(cardRole));
        initCardRoleVoiceControl(pickerField);
        return pickerField;
    }

    /**
     * Attaches the picker's voice companion to the global actions registry, so spoken commands can
     * reach this field.
     */
    protected void initCardRoleVoiceControl(LookupPickerField<TsUser> pickerField) {
        VoiceCompanionsRepository.voiceCompanion(pickerField)
                .attach(VoiceControlManager.getInstance().getActionsRegistry());
    }

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        initVoiceControl();
    }

    /**
     * Registers the role-focusing command and, while a voice command is being processed, turns off
     * table paging. It also lets the create-role lookup be addressed by its caption.
     */
    protected void initVoiceControl() {
        initFocusRoleVoiceCommand();

        disableTableCachingForVoiceControl();

        VoiceCompanionsRepository.voiceCompanion(createRoleLookup)
                .setComponentCommand(createRoleCaption);
    }

    /**
     * In Vaadin, a page length of 0 renders all rows at once instead of a lazily loaded page. This
     * is applied only while a voice command context exists.
     */
    protected void disableTableCachingForVoiceControl() {
        if (VoiceControlManager.getProcessingCommandContext() != null) {
            rolesTable.unwrap(CubaTable.class).setPageLength(0);
        }
    }

    /**
     * Registers a handler that, for each command text, builds a fresh registry of select-role
     * actions from the current temporary card roles and delegates the text to it.
     */
    protected void initFocusRoleVoiceCommand() {
        WebComponentsHelper.unwrap(rolesTable);
        VoiceCompanionsRepository.voiceCompanion(this)
                .register(0, text -> {
                    // Groups card roles by process role name, so all rows of one role share a key.
                    Map<String, List<TsCardRole>> cardRolesMap = new HashMap<>();
                    for (CardRole role : getTmpCardRoles()) {
                        cardRolesMap.computeIfAbsent(role.getProcRole().getName(), r -> new ArrayList<>())
                                .add((TsCardRole) role);
                    }

                    // Orders each group by inner sort order, so the numbered action names follow
                    // the table order within the role.
                    cardRolesMap.values().forEach(l -> l.sort(Comparator.comparing(TsCardRole::getInnerSortOrder)));

                    // Taken as a prototype bean, so each command gets a new registry and actions
                    // built for earlier commands don't carry over.
                    VoiceActionsRegistry rolesRegistry =
                            (VoiceActionsRegistry) AppBeans.getPrototype("ts_VoiceActionsRegistry");

                    // For a role named X with two rows, the registry gets X plus X 1 and X 2. The
                    // bare name and X 1 both select the first row.
                    cardRolesMap.forEach((name, roles) -> {
                        rolesRegistry.register(0,
                                createSelectRoleVoiceAction(name, roles.get(0))
                        );

                        for (int i = 0; i < roles.size(); i++) {
                            rolesRegistry.register(0,
                                    createSelectRoleVoiceAction(name + " " + (i + 1), roles.get(i))
                            );
                        }
                    });

                    // Number words in the spoken text are replaced by digits first, so they can
                    // match the numbered action names.
                    return rolesRegistry.handleCommand(
                            VoiceControlUtils.replaceWordNumbersByDigits(text, 1)
                    );
                });
    }

    /**
     * The action looks up the row's user picker in actorFieldsMap and reports not handled if the
     * row has no field. Otherwise it sets the Vaadin component of rolesTable as the field's
     * parent, focuses the field and returns a handled result for the command.
     */
    protected SimpleVoiceAction createSelectRoleVoiceAction(String name, TsCardRole role) {
        return new SimpleVoiceAction(name,
                c -> {
                    LookupPickerField field = actorFieldsMap.get(role);
                    if (field == null) {
                        return VoiceAction.NOT_HANDLED;
                    }

                    com.vaadin.ui.Component parent = WebComponentsHelper.unwrap(rolesTable);
                    WebComponentsHelper.unwrap(field)
                            .setParent((HasComponents) parent);
                    field.focus();
                    return new VoiceCommandHandler.HandleVoiceCommandResult(c);
                });
    }

    /**
     * A role is editable by appointment if the appointment service allows this card role or the
     * policy grants update permission in general.
     */
    protected boolean isEditableByAppointment(CardRole cardRole) {
        return appointments.isCardRoleEditable(cardRole)
                || appointmentPolicy.isUpdatePermitted();
    }

    @SuppressWarnings("unchecked")
    public void initCardRolePickerField(LookupPickerField<TsUser> pickerField, User value) {
        CubaPickerField picker = (CubaPickerField) WebComponentsHelper.unwrap(pickerField);
        ComboBox filterSelect = (ComboBox) picker.getField();

        pickerField.getOptions().getOptions().forEach(o -> {
            UUID userId = o.getId();
            // Both maps are filled together, so checking one is enough to skip users already
            // styled.
            if (!lookupStyles.containsKey(userId)) {
                filterSelectStyles.put(userId, userIconStyleController.getFilterSelectOptionStyle(o));
                lookupStyles.put(userId, userIconStyleController.getLookupFieldStyle(o));
            }
        });
        if (value != null) {
            filterSelect.setStyleName(lookupStyles.get(value.getId()));
        }
        // The intersection cast makes the lambda Serializable, as Vaadin requires of components
        // kept in the session.
        filterSelect.setStyleGenerator((StyleGenerator & Serializable) item ->
                item == null ? null : filterSelectStyles.get(((TsUser) item).getId()));

        pickerField.addValueChangeListener(e -> {
            // Clearing the value removes the avatar style from the combo box.
            if (e.getValue() == null) {
                filterSelect.setStyleName(null);
            }
            else {
                filterSelect.setStyleName(lookupStyles.get(e.getValue().getId()));
            }
        });
        picker.addStyleName("user-avatar");
        // Read-only pickers get an extra style on top of user-avatar;
        // updateUserFieldComponentEditable later toggles the same style as editability changes.
        if (picker.isReadOnly()) {
            picker.addStyleName("user-avatar-readonly");
        }
    }

    /**
     * Memoises users per security role in roleUsersMap, and a null role maps to all active users.
     * Results come from the client-side users cache, and an empty collection is cached like any
     * other result.
     */
    protected Collection<User> getRoleUsers(Role secRole) {
        Collection<User> roleUsers = roleUsersMap.get(secRole);
        if (roleUsers == null) {
            if (secRole == null) {
                roleUsers = getUsers();
            }
            else {
                roleUsers = usersClientCache.selectActiveUsers(secRole.getId());
            }
            roleUsersMap.put(secRole, roleUsers);
        }
        return roleUsers;
    }

    protected List<User> getUsers() {
        return usersClientCache.selectAllActiveUsers();

    }

    @Override
    public void setCardProc(CardProc cardProc) {
        super.setCardProc(cardProc);
        disableEditableIfProcIsNotEditable(cardProc);
    }

    @Override
    public com.telsaria.cuba.gui.screen.ScreenFragment init() {
        if (!inited) {
            super.init();
            ((TsCardProcRolesDatasource) tmpCardRolesDs).setRolesTable(rolesTable);
            // On each current-item change, the remove action is disabled if any selected row is
            // not editable, otherwise it follows the frame's editable flag. With nothing selected
            // the action is left as it is.
            tmpCardRolesDs.addItemChangeListener(e -> {
                Set<TsCardRole> selected = rolesTable.getSelected();
                if (CollectionUtils.isEmpty(selected)) {
                    return;
                }

                com.telsaria.cuba.gui.components.Action removeAction = rolesTable.getAction("remove");
                if (removeAction != null) {
                    if (!isRemoveActionEnabled(selected)) {
                        removeAction.setEnabled(false);
                        return;
                    }
                    removeAction.setEnabled(enabled);
                }
            });

            // Replaces the two notification columns with generated checkbox columns that respect
            // per-row editability.
            generateBooleanColumns();

            // The same listener is registered on the datasource and handed to it, so fillForProc
            // can mute it during bulk fills.
            scrollListener = new CardRolesScrollListener();
            tmpCardRolesDs.addCollectionChangeListener(scrollListener);
            ((TsCardProcRolesDatasource) tmpCardRolesDs).setScrollListener(scrollListener);
            inited = true;
        }
        return this;
    }

    /**
     * After removal it calls afterCardRolesRemove. refreshState hides the action whenever
     * participants cannot be added to the current card, overriding the state the parent computed.
     */
    protected RemoveAction createRemoveAction() {
        return new RemoveAction(rolesTable, false) {
            protected void afterRemove(Set selected) {
                afterCardRolesRemove(selected);
            }

            @Override
            public void refreshState() {
                super.refreshState();
                if (isParticipantsAddDisabled(card)) {
                    setVisibleInternal(false);
                }
            }
        };
    }

    /**
     * True only when every selected role is editable; an empty set yields true.
     */
    protected boolean isRemoveActionEnabled(Set<TsCardRole> selectedRoles) {
        for (TsCardRole cr : selectedRoles) {
            if (!isCardRoleEditable(cr)) {
                return false;
            }
        }
        return true;
    }

    protected void generateBooleanColumns() {
        initRolesTableBooleanColumn("notifyByEmail");
        initRolesTableBooleanColumn("notifyByCardInfo");
    }

    /**
     * @param cardRole may be null
     * @return editability of cardRole
     */
    protected boolean isCardRoleEditable(TsCardRole cardRole) {
        if (cardRole == null) {
            return false;
        }

        return readonlyColumnConfigurable
                || userSessionTools.isCurrentUserAdministrator()
                || (BooleanUtils.isFalse(cardRole.getReadonly()) && isEditableByAppointment(cardRole));
    }

    @Override
    public void fillMissingRoles() {
        scrollListener.setListenerEnabled(false);
        super.fillMissingRoles();
        scrollListener.setListenerEnabled(true);
    }

    /**
     * Lets outer code mute the same listener around its own bulk additions.
     */
    public void setScrollListenerEnabled(boolean isEnabled) {
        scrollListener.setListenerEnabled(isEnabled);
    }

    @Override
    public void procChanged(Proc proc, Card card) {
        super.procChanged(proc, card);
        if (proc != null) {
            if (isProcessDurationEnabled(proc)) {
                refreshDuration();
                refreshTimeUnit();
            }
            initReadonlyColumn();
        }
    }

    @Override
    public void setCard(Card card) {
        com.telsaria.cuba.web.widgets.CubaEnhancedTable webTable =
                (com.telsaria.cuba.web.widgets.CubaEnhancedTable) WebComponentsHelper.unwrap(rolesTable);
        boolean refreshingWasDisabled = webTable.disableContentBufferRefreshing();
        super.setCard(card);
        cardHasFormalizedDocuments = legalDocIntegrationService.cardHasFormalizedDocuments(card);

        if (isParticipantsAddDisabled(card)) {
            createRoleLookup.setVisible(false);
            setRemoveRoleVisible(false);
            rolesTable.removeGeneratedColumn("innerSortOrder");
        }
        webTable.enableContentBufferRefreshing(refreshingWasDisabled);

        appointments.init(card);
    }
    
    /**
     * Sets the visibility of both the removeRole button, when the frame has one, and the table's
     * remove action.
     */
    protected void setRemoveRoleVisible(boolean visible) {
        Component removeRoleBtn = getComponent("removeRole");
        if (removeRoleBtn != null) {
            removeRoleBtn.setVisible(visible);
        }
        com.telsaria.cuba.gui.components.Action removeAction = rolesTable.getAction("remove");
        if (removeAction != null) {
            removeAction.setVisible(visible);
        }
    }

    /**
     * Adding participants is blocked only for documents whose kind disables adding process actors.
     * It is never blocked for administrators or in configurable-readonly mode.
     */
    public boolean isParticipantsAddDisabled(Card card) {
        return card instanceof Doc
                && ((Doc) card).getDocKind().getDisableAddProcessActors()
                && !userSessionTools.isCurrentUserAdministrator()
                && !readonlyColumnConfigurable;
    }

    /**
     * The generated column's id is the localised caption of the readonly property. The column is
     * added when isReadonlyColumnAvailable holds; otherwise the column with that id is removed.
     */
    protected void initReadonlyColumn() {
        String columnId = ((MessageTools) AppBeans.get("cuba_MessageTools")).getPropertyCaption(
                tmpCardRolesDs.getMetaClass(), "readonly");

        if (isReadonlyColumnAvailable()) {
            rolesTable.addGeneratedColumn(columnId, new Table.ColumnGenerator<TsCardRole>() {
                @Override
                public Component generateCell(final TsCardRole cardRole) {
                    if (cardRole == null) {
                        return null;
                    }

                    Component component;
                    // A clickable toggle is shown only when the frame is editable and readonly is
                    // configurable; otherwise the cell is a disabled icon image.
                    if (editable && readonlyColumnConfigurable) {
                        Button button = (Button) componentsFactory.createComponent("button");
                        button.setIcon(cardRole.getReadonly() ? LOCK_ICON : UNLOCKED_LOCK_ICON);
                        button.setAction(new com.telsaria.cuba.gui.components.AbstractAction("lockUnlockAction") {
                            @Override
                            public void actionPerform(Component component) {
                                // Flips the flag on the entity and updates the icon to match the
                                // new value.
                                cardRole.setReadonly(!cardRole.getReadonly());
                                button.setIcon(cardRole.getReadonly() ? LOCK_ICON : UNLOCKED_LOCK_ICON);
                            }
                        });

                        button.setStyleName("link");
                        WebComponentsHelper.unwrap(button).addStyleName("thesis-without-border");
                        button.setCaption("");
                        button.setWidth("-1px");
                        component = button;
                    }
                    else {
                        final Embedded embedded = (Embedded) componentsFactory.createComponent("embedded");
                        ((com.vaadin.ui.Embedded) WebComponentsHelper.unwrap(embedded))
                                .setSource(new ThemeResource(cardRole.getReadonly() ? LOCK_ICON : UNLOCKED_LOCK_ICON));
                        embedded.setEnabled(false);
                        component = embedded;
                    }
                    return component;
                }
            });
            // The width is set on the column with id readonly whenever the table has one.
            Table.Column readonlyColumn = rolesTable.getColumn("readonly");
            if (readonlyColumn != null)
                readonlyColumn.setWidth(BOOLEAN_COLUMN_WIDTH);
        }
        else {
            rolesTable.removeColumn(rolesTable.getColumn(columnId));
        }
    }

    /**
     * Regenerates the duration column. Each cell is a text field that is editable only when the
     * table is editable and appointments permit it.
     */
    protected void refreshDuration() {
        rolesTable.addGeneratedColumn("duration", new Table.ColumnGenerator<TsCardRole>() {
            @Override
            public Component generateCell(TsCardRole entity) {
                TextField textField = generateDurationComponent(entity);
                textField.setEditable(isDurationEditable(entity));
                return textField;
            }
        });
        rolesTable.getColumn("duration").setWidth(DURATION_COLUMN_WIDTH);
    }

    /**
     * Available in configurable mode, or when at least one row of the temporary datasource is
     * read-only; the scan stops at the first such row.
     */
    protected boolean isReadonlyColumnAvailable() {
        if (readonlyColumnConfigurable) return true;
        else {
            for (UUID cardRoleId : tmpCardRolesDs.getItemIds()) {
                if (((TsCardRole) tmpCardRolesDs.getItemNN(cardRoleId)).getReadonly())
                    return true;
            }
        }

        return false;
    }

    /**
     * After the parent listener handles a duration change, the whole duration column is
     * regenerated so the cells are rebuilt from current values.
     */
    protected Consumer<HasValue.ValueChangeEvent<String>> getDurationValueListener(CardRole cardRole,
                                                                                   TextField field) {
        return new DurationValueListener(cardRole, field) {
            @Override
            public void accept(HasValue.ValueChangeEvent<String> e) {
                super.accept(e);

                refreshDuration();
            }
        };
    }

    /**
     * The time-unit path is taken from the effective meta class of CardRole, so an extended
     * entity's property is used. Each cell is an 80-wide lookup, editable under the same rule as
     * duration.
     */
    protected void refreshTimeUnit() {
        MetaClass cardRoleMetaClass = metadata.getExtendedEntities().getEffectiveMetaClass(CardRole.class);
        final MetaPropertyPath timeUnitMpp = cardRoleMetaClass.getPropertyPath("timeUnit");
        rolesTable.addGeneratedColumn("timeUnit", new Table.ColumnGenerator<TsCardRole>() {
            @Override
            public Component generateCell(TsCardRole entity) {
                LookupField timeUnitField = (LookupField) generateTimeUnitComponent(entity, timeUnitMpp);
                timeUnitField.setWidth("80");
                timeUnitField.setEditable(isTimeUnitEditable(entity));
                return timeUnitField;
            }
        });
    }

    /**
     * As with duration, the time-unit column is regenerated after the parent handles a change.
     */
    protected Consumer<HasValue.ValueChangeEvent<TimeUnit>> getTimeUnitValueListener(CardRole cardRole) {
        return new TimeUnitValueListener(cardRole) {
            @Override
            public void accept(HasValue.ValueChangeEvent<TimeUnit> e) {
                super.accept(e);
                refreshTimeUnit();
            }
        };
    }

    @Override
    protected Component getSortOrderGeneratedComponent(final CardRole cardRole) {
        Component component = super.getSortOrderGeneratedComponent(cardRole);
        if (component instanceof Editable) {
            ((Editable) component).setEditable(
                    ((Editable) component).isEditable() && isSortOrderEditable((TsCardRole) cardRole)
            );
        }

        if (component != null) {
            component.setId("sortOrder");
        }

        return component;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Component generateUserFieldComponent(CardRole cardRole) {
        LookupPickerField component = (LookupPickerField) super.generateUserFieldComponent(cardRole);
        updateUserFieldComponentEditable(cardRole, component, false);
        // focus on the user field of the last added role
        if (cardRole.getId().equals(lastAddedRoleId)
                && VoiceControlManager.getProcessingCommandContext() == null) {
            component.focus();
        }
        return component;
    }

    /**
     * The user field's editability follows isCardRoleEditable. With init true the base state comes
     * from the table, otherwise from the component, so an already read-only field stays read-only.
     * For documents, addUserGroup is visible when adding actors is allowed and the field is
     * editable, or for administrators or in configurable mode.
     */
    protected void updateUserFieldComponentEditable(CardRole cardRole, LookupPickerField component, boolean init) {
        boolean editable = isUserFieldEditable((TsCardRole) cardRole);

        Action addUserGroupAction;
        if ((addUserGroupAction = component.getAction("addUserGroup")) != null
                && card instanceof Doc) {
            boolean addUserGroupEnabled = !((Doc) card).getDocKind().getDisableAddProcessActors()
                    && editable;
            addUserGroupAction.setVisible(addUserGroupEnabled
                    || userSessionTools.isCurrentUserAdministrator()
                    || readonlyColumnConfigurable);
        }

        boolean initEditableState = init ? rolesTable.isEditable() : component.isEditable();
        component.setEditable(initEditableState && editable);

        if (editable) {
            component.removeStyleName("user-avatar-readonly");
        }
        else {
            component.addStyleName("user-avatar-readonly");
        }
    }

    @Override
    protected void initRolesTable() {
        super.initRolesTable();
        initCardRolesDsListeners();
        initAddRowColumn();
    }

    protected void initCardRolesDsListeners() {
        // Any property change marks the row's process as modified for validation. A time-unit
        // change spreads to sibling rows, and a sort-order change pulls duration and time unit
        // from a sibling.
        cardRolesDs.addItemPropertyChangeListener(e -> {
            CardRole source = e.getItem();
            String property = e.getProperty();
            modifiedCardRolesProcIds.add(source.getProcRole().getProc().getId());
            if ("timeUnit".equals(property)) {
                assignTimeUnit(source);
            }
            else if ("sortOrder".equals(property)) {
                assignDurationAndTimeUnit(source);
            }

        });
        // Added rows also mark their processes; removals are not recorded here.
        cardRolesDs.addCollectionChangeListener(e -> {
            if (CollectionDatasource.Operation.ADD.equals(e.getOperation())) {
                for (CardRole cardRole : e.getItems()) {
                    modifiedCardRolesProcIds.add(cardRole.getProcRole().getProc().getId());
                }
            }
        });
    }

    /**
     * Copies the time unit of source to every row with the same non-null sort order and process
     * role whose time unit is editable. This includes source itself.
     */
    protected void assignTimeUnit(CardRole source) {
        for (UUID uuid : tmpCardRolesDs.getItemIds()) {
            CardRole cr = tmpCardRolesDs.getItemNN(uuid);
            if (cr.getSortOrder() != null
                    && cr.getSortOrder().equals(source.getSortOrder())
                    && cr.getProcRole() != null
                    && cr.getProcRole().equals(source.getProcRole())
                    && isTimeUnitEditable(cr)) {

                TimeUnit timeUnit = source.getTimeUnit();
                cr.setTimeUnit(timeUnit);
            }
        }
    }

    /**
     * Adds a column whose cell holds a plus button for rows where isAddRowButtonVisible holds.
     * Clicking the button adds a copy of that row, ordered directly after it.
     */
    protected void initAddRowColumn() {
        rolesTable.addGeneratedColumn("innerSortOrder", new Table.ColumnGenerator<TsCardRole>() {
            @Override
            public Component generateCell(final TsCardRole cardRole) {
                Component res = null;
                if (isAddRowButtonVisible(cardRole)) {
                    Button addButton = createIconButton(cardRole, "add", "font-icon:PLUS_SQUARE", "add");
                    // The action id combines the row id and add, the same string createIconButton
                    // uses as the button id.
                    addButton.setAction(new com.telsaria.cuba.gui.components.AbstractAction(cardRole.getId() + "add") {
                        @Override
                        public void actionPerform(Component component) {
                            TsCardRole dupCardRole = copyCardRoleWithInnerSortOrder(cardRole);
                            tmpCardRolesDs.addItem(dupCardRole);
                        }

                        @Override
                        public String getCaption() {
                            return "";
                        }
                    });

                    res = addButton;
                }
                return res;
            }
        });

        com.telsaria.cuba.web.widgets.CubaTable vRolesTable = (com.telsaria.cuba.web.widgets.CubaTable)
                WebComponentsHelper.unwrap(rolesTable);
        // The collapse menu lists only collapsible columns, and this column is marked
        // non-collapsible so it cannot be hidden.
        vRolesTable.setCollapseMenuContent(com.vaadin.v7.shared.ui.table.CollapseMenuContent.COLLAPSIBLE_COLUMNS);
        vRolesTable.setColumnCollapsible("innerSortOrder", false);
    }

    /**
     * Builds a copy with the same process role, notification flags and sort order, and gives it
     * the source's inner sort order plus one. Rows in the same group with a larger inner order
     * shift up by one. For inner orders 1, 2 and 3, copying row 1 gives the copy 2 and moves old
     * rows 2 and 3 to 3 and 4. If the source has no inner order, the copy gets none here.
     */
    protected TsCardRole copyCardRoleWithInnerSortOrder(CardRole cardRole) {
        TsCardRole dupCardRole = (TsCardRole) createCardRole(cardRole.getProcRole(), null,
                cardRole.getNotifyByEmail(), cardRole.getNotifyByCardInfo());
        TsCardRole tsCardRole = (TsCardRole) cardRole;

        dupCardRole.setSortOrder(cardRole.getSortOrder());
        if (tsCardRole.getInnerSortOrder() != null) {
            dupCardRole.setInnerSortOrder(tsCardRole.getInnerSortOrder() + 1);
        }

        for (CardRole cardRoleTmp : getTmpCardRoles()) {
            if (dupCardRole.getProcRole().equals(cardRoleTmp.getProcRole())
                    && dupCardRole.getSortOrder().equals(cardRoleTmp.getSortOrder())) {
                // Only rows where both inner orders are set take part in the shift.
                if ((tsCardRole.getInnerSortOrder() != null && ((TsCardRole) cardRoleTmp).getInnerSortOrder() != null)) {
                    if (tsCardRole.getInnerSortOrder() < ((TsCardRole) cardRoleTmp).getInnerSortOrder()) {
                        ((TsCardRole) cardRoleTmp).setInnerSortOrder(((TsCardRole) cardRoleTmp).getInnerSortOrder() + 1);
                    }
                }
            }
        }

        return dupCardRole;
    }

    /**
     * The plus button appears only in an editable table, for multi-user process roles, and when
     * there is no card procedure or it is explicitly inactive. A null active flag hides the
     * button.
     */
    protected boolean isAddRowButtonVisible(TsCardRole cardRole) {
        return rolesTable.isEditable() && (cardProc == null || BooleanUtils.isFalse(cardProc.getActive())) && cardRole.getProcRole().getMultiUser();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected LookupPickerField fillActorActionsFieldsMap(CardRole cardRole) {
        LookupPickerField field = super.fillActorActionsFieldsMap(cardRole);

        Object o = field.getValue();
        if (o instanceof User) {
            if (BooleanUtils.isFalse(((User) o).getActive()) && !isInactiveRoleVisible) {
                field.setValue(null);
            }
        }

        return field;
    }

    /**
     * Opens the user-group dialog with parameters from getUsergroupAddParams and sizes it. The
     * close listener then applies the selection while keeping excluded users. The action is
     * visible only for multi-user roles.
     */
    protected com.telsaria.cuba.gui.components.Action createAddGroupAction(CardRole cardRole) {
        CardRolesFrame crf = this;
        Action addUserGroupAction = new com.telsaria.cuba.gui.components.AbstractAction("addUserGroup") {
            @Override
            public void actionPerform(Component component) {
                Map<String, Object> params = getUsergroupAddParams(cardRole);
                Window window = crf.openWindow("wf$UserGroup.add", WindowManager.OpenType.DIALOG, params);
                window.addListener(new TsAddUserGroupWindowCloseListener(window, cardRole));
                window.getDialogOptions().setWidthAuto();
                window.getDialogOptions().setHeight(535);
            }
        };
        addUserGroupAction.setIcon("icons/wf-user-group-button.png");
        addUserGroupAction.setVisible(cardRole.getProcRole().getMultiUser());
        return addUserGroupAction;
    }

    @Override
    protected Map<String, Object> getUsergroupAddParams(CardRole cardRole) {
        Map<String, Object> params = super.getUsergroupAddParams(cardRole);
        Collection<UUID> excludeUserIds = new ArrayList<>();
        for (UUID crId : tmpCardRolesDs.getItemIds()) {
            TsCardRole cr = (TsCardRole) tmpCardRolesDs.getItemNN(crId);
            if (isCardRoleUserExcludedFromUserGroupAction(cr, cardRole.getCode())) {
                excludeUserIds.add(cr.getUser().getId());
            }
        }
        // users of readonly card roles with the same code are excluded
        if (excludeUserIds.size() > 0) {
            params.put("excludeUserIds", excludeUserIds);
        }
        Collection<User> roleUsers = getRoleUsers(cardRole.getProcRole().getRole());
        params.put("roleUsers", roleUsers);
        return appointments.putAppointedRoles(params, (CollectionDatasource) tmpCardRolesDs, cardRole.getCode());
    }

    /**
     * A row's user is excluded when the row has the same role code, is read-only and has a user
     * assigned.
     */
    protected boolean isCardRoleUserExcludedFromUserGroupAction(TsCardRole cr, String roleCode) {
        return roleCode.equals(cr.getCode()) && cr.getReadonly() && cr.getUser() != null;
    }

    /**
     * Finds the first other row with the same non-null sort order and process role, and copies its
     * duration and time unit into cardRole, each only if editable. If no row matches, nothing
     * changes.
     */
    protected void assignDurationAndTimeUnit(CardRole cardRole) {
        for (UUID uuid : tmpCardRolesDs.getItemIds()) {
            CardRole cr = tmpCardRolesDs.getItemNN(uuid);
            if (cr.equals(cardRole)
                    || cr.getSortOrder() == null
                    || !cr.getSortOrder().equals(cardRole.getSortOrder())
                    || cr.getProcRole() == null
                    || !cr.getProcRole().equals(cardRole.getProcRole())) {
                continue;
            }

            if (isDurationEditable(cardRole)) {
                cardRole.setDuration(cr.getDuration());
            }
            if (isTimeUnitEditable(cardRole)) {
                TimeUnit timeUnit = cr.getTimeUnit();
                cardRole.setTimeUnit(timeUnit);
            }
            break;
        }
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        savedEditable = editable;
        createRoleLookup.setVisible(editable && !isParticipantsAddDisabled(card));
        setRemoveRoleVisible(editable && !isParticipantsAddDisabled(card));
    }

    /**
     * Disable editable for card procedures for which editability should be read-only.
     */
    protected void disableEditableIfProcIsNotEditable(CardProc cardProc) {
        // A null procedure leaves editability as it is. Otherwise the parent setter is called
        // directly, so savedEditable keeps the requested value for later restoring.
        if (cardProc != null) {
            if (isProcNotEditable(cardProc)) {
                super.setEditable(false);
            } else {
                super.setEditable(savedEditable);
            }
        }
    }

    /**
     * Active procedures and the EdmReceiving and EdmPackageReceiving processes count as not
     * editable.
     */
    protected boolean isProcNotEditable(CardProc cardProc) {
        return BooleanUtils.isTrue(cardProc.getActive()) ||
                "EdmReceiving".equals(cardProc.getProc().getCode()) ||
                "EdmPackageReceiving".equals(cardProc.getProc().getCode());
    }

    /**
     * Returns false for any process.
     */
    protected boolean isMoveCardRoleButtonsVisible(Proc proc) {
        return false;
    }

    @Override
    public void initDefaultActors(Proc proc) {
        List<TsDefaultProcActor> defaultProcActors = defaultProcActorsService.getDefaultActorsForCard(card, proc);
        if (CollectionUtils.isEmpty(defaultProcActors))
            return;

        setScrollListenerEnabled(false);
        for (DefaultProcActor dpa : defaultProcActors) {
            addProcActor(proc, dpa.getProcRole().getCode(), dpa.getUser(), dpa.getSortOrder(),
                    dpa.getNotifyByEmail(), true);
        }
        setScrollListenerEnabled(true);
        for (Listener listener : listeners) {
            listener.afterInitDefaultActors(proc);
        }
    }

    /**
     * Returns the last process role whose code matches, or null when none does.
     */
    protected ProcRole getProcRoleForCode(String procRoleCode, Proc proc) {
        ProcRole procRole = null;
        for (ProcRole pr : proc.getRoles()) {
            if (procRoleCode.equals(pr.getCode())) {
                procRole = pr;
            }
        }
        return procRole;
    }

    /**
     * True only when the first card role with this process role and user is read-only. A missing
     * process role, a null role list or no such card role yields false.
     */
    protected boolean isExistReadOnlyCardRole(String procRoleCode, User user, Proc proc) {
        ProcRole procRole = getProcRoleForCode(procRoleCode, proc);
        if (procRole == null) {
            return false;
        }

        List<CardRole> cardRoles = card.getRoles();
        if (cardRoles == null) {
            return false;
        }

        for (CardRole cr : cardRoles) {
            if (procRole.equals(cr.getProcRole()) && user.equals(cr.getUser())) {
                return ((TsCardRole) cr).getReadonly();
            }
        }
        return false;
    }

    /**
     * Each cell is a checkbox bound to the property by name: its value is read with getValue and
     * each change is written back with setValue. A null row yields no cell.
     */
    protected void initRolesTableBooleanColumn(String propertyName) {
        rolesTable.addGeneratedColumn(propertyName, new Table.ColumnGenerator<TsCardRole>() {
            @Override
            public Component generateCell(final TsCardRole entity) {
                if (entity == null) {
                    return null;
                }

                final CheckBox checkBox = (CheckBox) componentsFactory.createComponent("checkBox");
                checkBox.setValue((Boolean) entity.getValue(propertyName));
                checkBox.setEnabled(isBooleanFieldsEditable(entity));
                checkBox.addValueChangeListener((e) -> entity.setValue(propertyName, e.getValue()));
                return checkBox;
            }
        });

        rolesTable.getColumn(propertyName).setWidth(BOOLEAN_COLUMN_WIDTH);
    }

    /**
     * Checkboxes also require the frame to be editable, unlike the user and sort-order fields,
     * which rely on isCardRoleEditable alone.
     */
    protected boolean isBooleanFieldsEditable(TsCardRole cardRole) {
        return editable && isCardRoleEditable(cardRole);
    }

    protected boolean isUserFieldEditable(TsCardRole cardRole) {
        return isCardRoleEditable(cardRole);
    }

    protected boolean isSortOrderEditable(TsCardRole cardRole) {
        return isCardRoleEditable(cardRole);
    }

    /**
     * Duration and time unit ignore the row's readonly flag; they need only an editable table and
     * appointment editability.
     */
    protected boolean isDurationEditable(CardRole cardRole) {
        return rolesTable.isEditable() && isEditableByAppointment(cardRole);
    }

    protected boolean isTimeUnitEditable(CardRole cardRole) {
        return rolesTable.isEditable() && isEditableByAppointment(cardRole);
    }

    /**
     * Read when columns, actions and editability are computed, so a change affects only what is
     * built or checked afterwards.
     */
    public void setReadonlyColumnConfigurable(boolean readonlyColumnConfigurable) {
        this.readonlyColumnConfigurable = readonlyColumnConfigurable;
    }

    public void setAddUserButtonEnabled(boolean addUserEnabled) {
        this.addUserEnabled = addUserEnabled;
    }

    @Override
    protected boolean userInRole(User user, Role role) {
        TsUser tsUser = (TsUser) user;
        if (CollectionUtils.isNotEmpty(tsUser.getRoleIds())) {
            return tsUser.getRoleIds().contains(role.getId());
        }
        else if (user.getUserRoles() == null) {
            return getRoleUsers(role).contains(user);
        }
        else {
            return super.userInRole(user, role);
        }
    }

    @Override
    protected boolean isNeedRole(ProcRole pr) {
        if (super.isNeedRole(pr)) {
            String processCode = currentProcess != null ? currentProcess.getCode() : "";
            if (card instanceof Doc
                    && "Endorsement".equals(processCode)) {

                boolean docRegisteredAndRoleSecretary = ((Doc) card).getRegistered() && "Secretary".equals(pr.getCode());
                boolean cardHasFormalizedDocumentsAndRoleCuratorEdm = cardHasFormalizedDocuments
                        && "EdmCurator".equals(pr.getCode());
                return !(docRegisteredAndRoleSecretary || cardHasFormalizedDocumentsAndRoleCuratorEdm);
            }
            return true;
        }
        return false;
    }

    /**
     * The button id is the row id plus the given suffix; the tooltip comes from the message key.
     */
    protected Button createIconButton(CardRole cardRole, String expand, String iconName, String descMsgKey) {
        Button iconButton = (Button) componentsFactory.createComponent("button");
        iconButton.setId(cardRole.getId() + expand);
        iconButton.setIcon(iconName);
        iconButton.setWidth("16px");
        iconButton.setStyleName("without-padding");
        iconButton.setDescription(getMessage(descMsgKey));
        return iconButton;
    }

    /**
     * Return the frame's own map and datasource fields as they are.
     */
    public Map<Role, Collection<User>> getRoleUsersMap() {
        return roleUsersMap;
    }

    public CardProcRolesDatasource getTmpCardRolesDs() {
        return tmpCardRolesDs;
    }

    public Map<ProcRole, CollectionDatasource> getProcRoleUsers() {
        return procRoleUsers;
    }

    @Override
    public void validate() throws ValidationException {
        super.validate();
        validateCardRoles();
    }

    protected void validateCardRoles() throws ValidationException {
        Collection<CardRole> cardRolesToValidate = getCardRolesToValidate();
        if (CollectionUtils.isNotEmpty(cardRolesToValidate)) {
            cardRolesValidator.validateCardRoles(cardRolesToValidate);
        }
    }

    /**
     * A non-blank activity parameter marks a process form, where all card roles are validated.
     * Otherwise only roles whose process is in modifiedCardRolesProcIds are validated, or none
     * when nothing was modified.
     */
    protected Collection<CardRole> getCardRolesToValidate() {
        boolean isProcessForm = StringUtils.isNotBlank((String) getContext().getParams().get("activity"));
        if (isProcessForm) {
            return Lists.newArrayList(cardRolesDs.getItems());
        }
        else if (!modifiedCardRolesProcIds.isEmpty()) {
            return Lists.newArrayList(Iterables.filter(cardRolesDs.getItems(), new Predicate<CardRole>() {
                @Override
                public boolean apply(CardRole input) {
                    return modifiedCardRolesProcIds.contains(input.getProcRole().getProc().getId());
                }
            }));
        }
        else {
            return Collections.emptyList();
        }
    }

    /**
     * Process-role datasource that, after each load, re-sorts its items by name in ascending order
     * whenever the entity has a name property.
     */
    public static class TsProcRolesDatasource extends CollectionDatasourceImpl<ProcRole, UUID> {
        @Override
        protected void afterLoadData(Map<String, Object> params, LoadContext context, Collection<ProcRole> entities) {
            super.afterLoadData(params, context, entities);

            MetaPropertyPath namePropertyPath = metadata.getClassNN(context.getMetaClass()).getPropertyPath("name");
            if (namePropertyPath != null) {
                SortInfo<MetaPropertyPath> sortInfo = new SortInfo();
                sortInfo.setPropertyPath(namePropertyPath);
                sortInfo.setOrder(Order.ASC);
                // Clearing sortOnDb makes the sort run on the items already loaded.
                sortOnDb = false;
                sort(new SortInfo[] {sortInfo});
            }
        }
    }

    /**
     * Card-role datasource that does not load by itself and assigns inner sort orders to new
     * items. Rows are ordered by process-role order, then sort order, inner order and user name.
     */
    public static class TsCardProcRolesDatasource extends CardProcRolesDatasource {
        protected Table rolesTable;
        protected CardRolesScrollListener scrollListener;

        public void setRolesTable(Table rolesTable) {
            this.rolesTable = rolesTable;
        }

        public void setScrollListener(CardRolesScrollListener listener) {
            scrollListener = listener;
        }

        /**
         * Mutes the scroll listener and pauses table buffer refreshing while the parent fills rows
         * for a process, then restores both. setRolesTable and setScrollListener must have been
         * called first.
         */
        @Override
        public void fillForProc(Proc proc) {
            scrollListener.setListenerEnabled(false);

            com.telsaria.cuba.web.widgets.CubaEnhancedTable webTable =
                    (com.telsaria.cuba.web.widgets.CubaEnhancedTable) WebComponentsHelper.unwrap(rolesTable);
            boolean refreshingWasDisabled = webTable.disableContentBufferRefreshing();
            super.fillForProc(proc);
            webTable.enableContentBufferRefreshing(refreshingWasDisabled);

            scrollListener.setListenerEnabled(true);
        }

        /**
         * Loading is a no-op; rows arrive through fillForProc and explicit additions.
         */
        protected void loadData(Map<String, Object> params) {
            // do nothing here
        }

        /**
         * Keeps an existing inner order; otherwise the new item gets the group's maximum plus one,
         * where the group is rows with the same process role and sort order. Objects.equals lets
         * null sort orders match each other. With rows 1 and 3 in the group the item gets 4, and
         * with none it gets 1.
         */
        protected void beforeItemAdded(CardRole item) {
            int order = 0;
            if (((TsCardRole) item).getInnerSortOrder() != null) {
                return;
            }
            for (CardRole cardRoleTmp : getItems()) {
                if (item.getProcRole().equals(cardRoleTmp.getProcRole())
                        && Objects.equals(item.getSortOrder(), cardRoleTmp.getSortOrder())) {
                    if (((TsCardRole) cardRoleTmp).getInnerSortOrder() != null
                            && ((TsCardRole) cardRoleTmp).getInnerSortOrder() > order) {
                        order = ((TsCardRole) cardRoleTmp).getInnerSortOrder();
                    }
                }
            }
            ((TsCardRole) item).setInnerSortOrder(order + 1);
        }

        /**
         * Null process-role and card-role sort orders count as 0. On a tie, inner orders decide
         * when both are set; otherwise rows with a user come first, then the comparison is by user
         * name with a null name as empty.
         */
        protected Comparator<CardRole> createEntityComparator() {
            return new Comparator<CardRole>() {
                @Override
                public int compare(final CardRole cr1, final CardRole cr2) {
                    int s1 = cr1.getProcRole().getSortOrder() == null ? 0 : cr1.getProcRole().getSortOrder();
                    int s2 = cr2.getProcRole().getSortOrder() == null ? 0 : cr2.getProcRole().getSortOrder();
                    if (s1 == s2) {
                        s1 = cr1.getSortOrder() == null ? 0 : cr1.getSortOrder();
                        s2 = cr2.getSortOrder() == null ? 0 : cr2.getSortOrder();
                    }
                    if (s1 == s2) {
                        Integer iso1 = ((TsCardRole) cr1).getInnerSortOrder();
                        Integer iso2 = ((TsCardRole) cr2).getInnerSortOrder();
                        if (iso1 != null && iso2 != null) {
                            return iso1.compareTo(iso2);
                        }
                        String str1 = "";
                        String str2 = "";
                        if (cr1.getUser() != null) {
                            if (cr2.getUser() == null) {
                                return -1;
                            }
                            str1 = cr1.getUser().getName() == null ? "" : cr1.getUser().getName();
                        }
                        if (cr2.getUser() != null) {
                            if (cr1.getUser() == null) {
                                return 1;
                            }
                            str2 = cr2.getUser().getName() == null ? "" : cr2.getUser().getName();
                        }
                        return str1.compareTo(str2);
                    }
                    else {
                        // The subtraction gives the sign of the difference; sort orders 1 and 3
                        // give -2, so the first row comes first.
                        return s1 - s2;
                    }
                }
            };
        }
    }

    /**
     * When the dialog is a TsUserGroupAdd, this close listener takes the excluded user ids from it
     * and never removes rows of those users.
     */
    protected class TsAddUserGroupWindowCloseListener extends AddUserGroupWindowCloseListener {
        protected Collection excludeUserIds;

        public TsAddUserGroupWindowCloseListener(Window window, CardRole cardRole) {
            super(window, cardRole);
            if (window instanceof TsUserGroupAdd) {
                excludeUserIds = ((TsUserGroupAdd) window).getExcludeUserIds();
            }
        }

        @Override
        protected boolean isNeedRemoveCardRole(CardRole cr, Set<User> selectedUsers) {
            return super.isNeedRemoveCardRole(cr, selectedUsers)
                    && (cr.getUser() == null
                    || excludeUserIds == null
                    || !excludeUserIds.contains(cr.getUser().getId()));
        }

        /**
         * Joins the official names in the session locale with a comma and space, then cuts the
         * final separator; for users A and B the result reads A, B.
         */
        protected String buildInvalidUserString(Set<User> invalidUsers) {
            StringBuilder usersList = new StringBuilder();
            Locale locale = userSessionSource.getLocale();
            for (User user : invalidUsers) {
                usersList.append(formatTools.formatOfficial(user, locale)).append(", ");
            }

            return usersList.substring(0, usersList.length() - 2);
        }
    }

    /**
     * While enabled, on ADD events it selects the added item and scrolls to it, remembering its id
     * so the row's user field gets focus.
     */
    private class CardRolesScrollListener implements CollectionDatasource.CollectionChangeListener<CardRole, UUID> {
        private boolean listenerEnabled = true;

        boolean isListenerEnabled() {
            return listenerEnabled;
        }

        void setListenerEnabled(boolean isEnabled) {
            listenerEnabled = isEnabled;
        }

        @Override
        public void collectionChanged(CollectionDatasource.CollectionChangeEvent<CardRole, UUID> e) {
            if (listenerEnabled && e.getOperation().equals(CollectionDatasource.Operation.ADD)) {
                // When several items are added together, only the first is used.
                lastAddedRoleId = e.getItems().get(0).getId();
                rolesTable.setSelected(e.getItems().get(0));

                com.telsaria.cuba.web.widgets.CubaTable vTable =
                        (com.telsaria.cuba.web.widgets.CubaTable) WebComponentsHelper.unwrap(rolesTable);
                // Scrolls the Vaadin table so that this row is the first visible one.
                vTable.setCurrentPageFirstItemId(e.getItems().get(0).getId());
            }
        }
    }
}
