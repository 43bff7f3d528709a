/*
 * Manages the appointments of one appointment type and moves their user assignments from one user
 * to another. Picking a type in typeLookup rebuilds the table's dynamic columns, one per condition
 * of the type and one per distinct user sort order, and requeries the candidate users; picking a
 * source user narrows the rows to appointments assigned to that user. Row checkboxes record
 * choices as AppointmentReassignmentInfo items in reassignDs, which executeReassign hands to the
 * reassignment engine together with the two chosen users. The move up and move down buttons swap
 * order values between neighbouring rows and commit them. Most changes to the row set clear
 * reassignDs, because its items point at rows that were reloaded.
 */
package com.telsaria.thesis.web.ui.appointments.appointment;

import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserFormatTools;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.ButtonsPanel;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.appointment.ConditionsUtils;
import com.telsaria.thesis.core.config.AppointmentConfig;
import com.telsaria.thesis.core.entity.appointment.Appointment;
import com.telsaria.thesis.core.entity.appointment.AppointmentType;
import com.telsaria.thesis.core.entity.appointment.AppointmentUser;
import com.telsaria.thesis.core.entity.appointment.Condition;
import com.telsaria.thesis.core.entity.appointment.ConditionValue;
import com.telsaria.thesis.core.entity.appointment.meta.AppointmentReassignmentInfo;
import com.telsaria.thesis.core.enums.Operation;
import com.telsaria.thesis.web.app.appointment.reassignment.ReassignmentEngine;
import com.telsaria.thesis.web.app.appointment.reassignment.ReassignmentException;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class AppointmentBrowser extends AbstractLookup {

    @Inject
    protected DataSupplier dataService;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Messages messages;

    @Inject
    protected ReassignmentEngine reassignmentEngine;

    @Inject
    protected UserFormatTools userFormatTools;

    @Inject
    protected Table<Appointment> appointmentsTable;

    @Inject
    protected LookupField<AppointmentType> typeLookup;

    @Inject
    protected LookupField<User> reassignFromLookup;

    @Inject
    protected LookupField<User> reassignToLookup;

    @Inject
    protected CollectionDatasource<AppointmentType, UUID> appointmentTypesDs;

    @Inject
    protected CollectionDatasource<Appointment, UUID> appointmentsDs;

    /**
     * Users returned by whichever query refreshAlternateDsQuery last set, filtered by the selected
     * type's security role and an excluded user.
     */
    @Inject
    protected CollectionDatasource<User, UUID> alternateDs;

    @Inject
    protected CollectionDatasource<User, UUID> userDs;

    /**
     * Holds one AppointmentReassignmentInfo per appointment whose checkbox was touched, keyed by
     * the appointment's id; unchecking keeps the item with selected set to false.
     */
    @Inject
    protected CollectionDatasource<AppointmentReassignmentInfo, UUID> reassignDs;

    @Inject
    protected Button reassignButton;

    @Inject
    protected ComponentsFactory componentsFactory;

    @Inject
    protected AppointmentConfig config;

    /**
     * Titles of the columns added for the current appointment type; the type listener removes
     * exactly these before adding the new type's columns, while the checkbox and order columns
     * stay.
     */
    protected List<String> generatedColumnsIds = new ArrayList<>();

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // The table stays hidden until a type is selected; onAppTypeChange shows it.
        appointmentsTable.setVisible(false);
        initTableActions();

        // Columns are removed from the last index down, so indices not yet visited stay valid if
        // the returned list reflects removals; afterwards the table holds only the columns
        // generated in this class.
        List<Table.Column<Appointment>> columns = appointmentsTable.getColumns();
        int size = columns.size();
        for (int i = size - 1; i >= 0; i--) {
            appointmentsTable.removeColumn(columns.get(i));
        }

        // The type listener must be registered before typeLookup.setValue below, otherwise
        // preselecting the first type would neither build the dynamic columns nor enable the
        // controls.
        initTypeLookupListener();
        addCheckedColumn();
        addOrderColumn();

        LoadContext<AppointmentType> lc = new LoadContext<>(AppointmentType.class);
        LoadContext.Query query = new LoadContext.Query("select t from am$AppointmentType t order by t.name");
        lc.setQuery(query);
        View view = metadata.getViewRepository().getView(AppointmentType.class, "withProcRoles");
        lc.setView(view);

        // Types come sorted by name, so the alphabetically first type is preselected; with no
        // types the controls are disabled instead.
        List<AppointmentType> types = dataService.loadList(lc);
        if (!types.isEmpty()) {
            AppointmentType type = types.get(0);
            // Both datasources are refreshed before the type is set; appointmentsDs depends on
            // appointmentTypesDs through the ds$appointmentTypesDs query parameter.
            appointmentTypesDs.refresh();
            appointmentsDs.refresh();
            typeLookup.setValue(type);
            initUserDsListener();
            refreshAlternateDsQuery(type, null);
        } else {
            onAppTypeChange(false);
        }

        // Registered last, so the lookup clearing done by onAppTypeChange during initialization
        // does not trigger an extra appointment query.
        reassignFromLookup.addValueChangeListener(event ->
                refreshAppointmentDsQuery(event.getValue()));
    }

    /**
     * Reassigns the checked appointments from the user in reassignFromLookup to the user in
     * reassignToLookup. Both users must be chosen and at least one checkbox must be on, otherwise
     * a warning is shown and nothing changes. On success the lookups are cleared and the user and
     * appointment lists are reloaded; on ReassignmentException only its message is shown and the
     * screen state is kept.
     */
    public void executeReassign() {
        if (reassignFromLookup.getValue() == null || reassignToLookup.getValue() == null) {
            showNotification(getMessage("userNotSpecified"), NotificationType.WARNING);
            return;
        }

        List<AppointmentReassignmentInfo> toReassign = new ArrayList<>();
        // Only infos whose selected flag is true are taken; rows that were checked and then
        // unchecked still have an info item, with selected false.
        for (UUID infoId : reassignDs.getItemIds()) {
            if (reassignDs.getItemNN(infoId).getSelected())
                toReassign.add(reassignDs.getItem(infoId));
        }
        if (toReassign.isEmpty()) {
            showNotification(getMessage("nothingSelected"), NotificationType.WARNING);
            return;
        }
        User reassignFrom = reassignFromLookup.getValue();
        User reassignTo = reassignToLookup.getValue();

        try {
            reassignmentEngine.doReassignment(toReassign, reassignFrom, reassignTo);
            showNotification(getMessage("reassignmentDone"), NotificationType.HUMANIZED);

            appointmentsTable.repaint();

            // Clearing the source user also fires the listener registered in init, which resets
            // appointmentsDs to the unfiltered query for the current type.
            reassignFromLookup.setValue(null);
            reassignToLookup.setValue(null);

            userDs.refresh();
            alternateDs.refresh();
            appointmentsDs.refresh();

            // Checkbox choices refer to the rows as they were before the reassignment, so they are
            // discarded.
            reassignDs.clear();
        } catch (ReassignmentException ex) {
            showNotification(ex.getMessage(), NotificationType.WARNING);
        }
    }

    /**
     * Points alternateDs at active users with a non-null creator, excluding exclUser; when the
     * type's process role has a security role, only holders of that role are kept. A null exclUser
     * passes a null id as exclId. Example: a type whose process role maps to role R, with user U
     * passed in, yields the active users holding R other than U, ordered by name.
     */
    protected void refreshAlternateDsQuery(AppointmentType appType, User exclUser) {
        Role secRole = appType.getProcRole().getRole();
        if (secRole != null) {
            alternateDs.setQuery("select u from sec$User u join u.userRoles ur " +
                    "where ur.role.id = :custom$secRole and u.id <> :custom$exclId " +
                    "and u.active = true and u.createdBy is not null order by u.name");
            Map<String, Object> refreshParams = new HashMap<>(2);
            refreshParams.put("secRole", secRole);
            refreshParams.put("exclId", exclUser != null ? exclUser.getId() : null);
            alternateDs.refresh(refreshParams);
        } else {
            alternateDs.setQuery("select u from sec$User u where u.active = true and u.createdBy is not null " +
                    "and u.id <> :custom$exclId order by u.name");
            alternateDs.refresh(Collections.singletonMap("exclId", exclUser != null ? exclUser.getId() : null));
        }
    }

    /**
     * Shows the appointments of the type current in appointmentTypesDs, ordered by their order
     * field; with a non-null user, only those whose appointment users include that user. The
     * ds$appointmentTypesDs parameter is filled from the appointmentTypesDs datasource, so the
     * type selection drives both queries.
     */
    protected void refreshAppointmentDsQuery(User reassignFrom) {
        if (reassignFrom != null) {
            appointmentsDs.setQuery("select t from am$Appointment t join t.appointmentUsers u " +
                    "where t.appointmentType.id = :ds$appointmentTypesDs and u.user.id = :custom$user order by t.order");
            Map<String, Object> params = new HashMap<>(1);
            params.put("user", reassignFrom);
            appointmentsDs.refresh(params);
        } else {
            appointmentsDs.setQuery("select t from am$Appointment t where t.appointmentType.id = " +
                    ":ds$appointmentTypesDs order by t.order");
            appointmentsDs.refresh();
        }
        // Every change of the row set invalidates the checkbox choices held in reassignDs.
        reassignDs.clear();
    }

    /**
     * Called from init only when at least one appointment type exists.
     */
    protected void initUserDsListener() {
        userDs.addItemChangeListener(new UserDsListener());
    }

    /**
     * Adds create, edit and remove actions at fixed indices and a buttons panel with their buttons
     * plus move up and move down. The edit and remove buttons show only an icon because their
     * captions are cleared after the action is set.
     */
    protected void initTableActions() {
        Action createAction = new AppointmentCreateAction();

        Action editAction = new AppointmentEditAction();

        Action removeAction = new RemoveAction(appointmentsTable);

        appointmentsTable.addAction(createAction, 0);
        appointmentsTable.addAction(editAction, 1);
        appointmentsTable.addAction(removeAction, 2);

        ButtonsPanel buttonsPanel = (ButtonsPanel) componentsFactory.createComponent(ButtonsPanel.NAME);

        Button createBtn = (Button) componentsFactory.createComponent(Button.NAME);
        createBtn.setAction(createAction);
        buttonsPanel.add(createBtn);

        Button editBtn = (Button) componentsFactory.createComponent(Button.NAME);
        editBtn.setAction(editAction);
        editBtn.setIcon("icons/edit.png");
        editBtn.setCaption("");
        buttonsPanel.add(editBtn);

        Button removeBtn = (Button) componentsFactory.createComponent(Button.NAME);
        removeBtn.setAction(removeAction);
        removeBtn.setIcon("icons/remove.png");
        removeBtn.setCaption("");
        buttonsPanel.add(removeBtn);

        Button moveUp = (Button) componentsFactory.createComponent(Button.NAME);
        moveUp.setIcon("icons/up.png");
        // Moves the first selected appointment one place up by swapping its order value with the
        // previous row in the datasource's current item order, then sorting and committing.
        // Example: current order 5 and previous order 3 become current 3 and previous 5, and the
        // ascending sort puts current first. An empty selection or the top row returns without
        // change.
        moveUp.setAction(new AbstractAction("") {
            @Override
            public void actionPerform(Component component) {
                Set<Appointment> selected = appointmentsTable.getSelected();
                if (selected.isEmpty()) {
                    return;
                }
                Appointment curr = selected.iterator().next();
                // prevItemId is declared on the implementation class, hence the cast; it requires
                // appointmentsDs to be a CollectionDatasourceImpl.
                UUID prevId = ((CollectionDatasourceImpl<Appointment, UUID>) appointmentsDs).prevItemId(curr.getId());
                if (prevId == null) {
                    return;
                }
                Integer tmp = curr.getOrder();
                Appointment prevApp = appointmentsDs.getItemNN(prevId);
                curr.setOrder(prevApp.getOrder());
                prevApp.setOrder(tmp);
                sortRolesDs("order");
            }
        });
        Button moveDown = (Button) componentsFactory.createComponent(Button.NAME);
        moveDown.setIcon("icons/down.png");
        // Mirror of move up: swaps the order value with the next row, and the bottom row returns
        // early.
        moveDown.setAction(new AbstractAction("") {
            @Override
            public void actionPerform(Component component) {
                Set<Appointment> selected = appointmentsTable.getSelected();
                if (selected.isEmpty()) {
                    return;
                }
                Appointment curr = selected.iterator().next();
                UUID nextId = ((CollectionDatasourceImpl<Appointment, UUID>) appointmentsDs).nextItemId(curr.getId());
                if (nextId == null) {
                    return;
                }
                Integer tmp = curr.getOrder();
                Appointment nextApp = appointmentsDs.getItemNN(nextId);
                curr.setOrder(nextApp.getOrder());
                nextApp.setOrder(tmp);
                sortRolesDs("order");
            }

        });
        buttonsPanel.add(moveUp);
        buttonsPanel.add(moveDown);
        appointmentsTable.setButtonsPanel(buttonsPanel);
    }

    /**
     * Each row gets an unchecked checkbox whose component id is the appointment's UUID string;
     * CheckBoxValueListener parses that id back to find the row.
     */
    protected void addCheckedColumn() {
        appointmentsTable.addGeneratedColumn(getMessage("selected"), entity -> {
            CheckBox checkBox = (CheckBox) componentsFactory.createComponent(CheckBox.NAME);
            checkBox.setId(entity.getId().toString());
            checkBox.setValue(false);
            checkBox.addValueChangeListener(new CheckBoxValueListener());
            return checkBox;
        });
    }

    /**
     * Adds text columns with the names of the condition script and participant script, or an empty
     * string when the appointment or the script is null.
     */
    protected void addScriptNameColumn() {
        appointmentsTable.addGeneratedColumn("conditionScript", new Table.ColumnGenerator<Appointment>() {
            @Override
            public Component generateCell(Appointment appointment) {
                String text = "";
                if (appointment != null && appointment.getConditionScript() != null) {
                    text = appointment.getConditionScript().getName();
                }
                return new Table.PlainTextCell(text);
            }
        });

        appointmentsTable.addGeneratedColumn("participantScript", new Table.ColumnGenerator<Appointment>() {
            @Override
            public Component generateCell(Appointment appointment) {
                String text = "";
                if (appointment != null && appointment.getParticipantScript() != null) {
                    text = appointment.getParticipantScript().getName();
                }
                return new Table.PlainTextCell(text);
            }
        });
    }

    /**
     * Sorts appointmentsDs ascending by the given property, commits it so swapped order values are
     * stored, reloads it and clears reassignDs because the rows were reloaded.
     */
    protected void sortRolesDs(String property) {
        CollectionDatasource.Sortable.SortInfo<MetaPropertyPath> sortInfo = new CollectionDatasource.Sortable.SortInfo();
        sortInfo.setOrder(CollectionDatasource.Sortable.Order.ASC);
        sortInfo.setPropertyPath(appointmentsDs.getMetaClass().getPropertyPath(property));
        ((CollectionDatasourceImpl<Appointment, UUID>) appointmentsDs).sort(new CollectionDatasource.Sortable.SortInfo[]{sortInfo});
        appointmentsDs.commit();
        appointmentsDs.refresh();
        reassignDs.clear();
        appointmentsTable.repaint();
    }


    /**
     * On each type change a null value hides the table and disables the reassignment controls; a
     * real type is reloaded with the edit view so its conditions are present, the candidate users
     * are requeried, the previous dynamic columns are removed, and new ones are built for its
     * conditions and user sort orders.
     */
    protected void initTypeLookupListener() {
        typeLookup.addValueChangeListener(event -> {
            if (event.getValue() == null) {
                onAppTypeChange(false);
                return;
            }
            onAppTypeChange(true);
            AppointmentType type = event.getValue();
            type = getDsContext().getDataSupplier().reload(type, "edit");
            refreshAlternateDsQuery(type, null);

            // Removing by the stored titles leaves the checkbox and order columns, which are never
            // tracked here.
            for (String id : generatedColumnsIds) {
                appointmentsTable.removeGeneratedColumn(id);
            }
            generatedColumnsIds.clear();

            if (type.getConditions() != null) {
                for (final Condition condition : type.getConditions()) {
                    String locProperty = condition.getLocProperty();
                    String operationKey = condition.getOperation().getId();
                    String locOperation = messages.getMessage(Operation.class, "Operation." + operationKey);
                    // The title doubles as the column id, joining the localized property with the
                    // operation message looked up under the key Operation. plus the operation id.
                    String title = locProperty + " " + locOperation;

                    appointmentsTable.addGeneratedColumn(title, new Table.ColumnGenerator<Appointment>() {
                        @Override
                        public Component generateCell(Appointment item) {
                            List<ConditionValue> conditionValues = item.getConditionValues();
                            ConditionValue valueForCondition = null;

                            // The first value whose condition equals this column's condition is
                            // shown; with no match valueForCondition stays null.
                            for (ConditionValue value : conditionValues) {
                                if (value.getCondition().equals(condition)) {
                                    valueForCondition = value;
                                    break;
                                }
                            }

                            Label label = (Label) componentsFactory.createComponent(Label.NAME);
                            Class propertyClass = ConditionsUtils.getJavaClassForPropertyInCondition(condition);

                            String labelValue;
                            // Precedence: a non-blank entity instance name wins, then boolean,
                            // enum and plain text handling chosen by the property's Java class.
                            if (valueForCondition != null && StringUtils.isNotBlank(valueForCondition.getEntityInstanceName())) {
                                labelValue = valueForCondition.getEntityInstanceName();
                            } else if (Boolean.class.equals(propertyClass)) {
                                labelValue = valueForCondition != null ? valueForCondition.getValue() : "";
                                // Only true and false, in any letter case, are localized to yes or
                                // no; any other text is shown unchanged.
                                if ("true".equalsIgnoreCase(labelValue)) {
                                    labelValue = getMessage("yes");
                                } else if ("false".equalsIgnoreCase(labelValue)) {
                                    labelValue = getMessage("no");
                                }
                            } else if (propertyClass.isEnum() && valueForCondition != null) { //Localize ENUMs
                                String enumName = valueForCondition.getValue();
                                try {
                                    // A value containing the configured delimiter is treated as a
                                    // list: each part is turned into its enum constant and
                                    // localized, and every localized name is followed by the
                                    // delimiter, so parts A and B give locA, delimiter, locB,
                                    // delimiter.
                                    if (enumName != null && enumName.contains(config.getInListConditionDelimiter())) {
                                        // String.split treats the configured delimiter as a
                                        // regular expression.
                                        String[] enumNames = enumName.split(config.getInListConditionDelimiter());
                                        StringBuilder stringBuilder = new StringBuilder();
                                        for (String eName : enumNames) {
                                            Enum propertyEnum = Enum.valueOf(propertyClass, eName);
                                            stringBuilder.
                                                    append(messages.getMessage(propertyEnum)).
                                                    append(config.getInListConditionDelimiter());
                                        }
                                        labelValue = stringBuilder.toString();
                                    } else
                                        if (enumName != null) {
                                            Enum propertyEnum = Enum.valueOf(propertyClass, enumName);
                                            labelValue = messages.getMessage(propertyEnum);
                                        } else {
                                            labelValue = "";
                                        }
                                } catch (Exception e) {
                                    // Any failure, such as a part that names no constant of the
                                    // enum, falls back to showing the stored raw value.
                                    labelValue = valueForCondition.getValue();
                                }
                            } else {
                                labelValue = valueForCondition != null ? valueForCondition.getValue() : "";
                            }

                            label.setValue(labelValue);
                            return label;
                        }
                    });
                    generatedColumnsIds.add(title);
                }
            }

            // Built after the condition columns, and their titles are tracked in the same list so
            // the next type change removes them too.
            generateUsersColumns(type);

            appointmentsTable.repaint();
        });
    }

    /**
     * Shows or hides the table and enables or disables the reassign button and both user lookups,
     * clearing both lookups in either case; reassignDs is cleared only when a type is set.
     */
    protected void onAppTypeChange(boolean appTypeIsNotNull) {
        appointmentsTable.setVisible(appTypeIsNotNull);
        reassignButton.setEnabled(appTypeIsNotNull);
        reassignFromLookup.setValue(null);
        reassignFromLookup.setEnabled(appTypeIsNotNull);
        reassignToLookup.setValue(null);
        reassignToLookup.setEnabled(appTypeIsNotNull);
        if (appTypeIsNotNull) {
            reassignDs.clear();
        }
    }

    /**
     * Adds one column per distinct sortOrder found among the users of all appointments of the
     * type, titled with the process role's name and the order. Example: users with sort orders 2,
     * 1 and 2 yield the list [2, 1], sorted to [1, 2], giving columns titled with the role name
     * and (1), then with (2). Each cell lists that row's users with the matching order.
     */
    protected void generateUsersColumns(AppointmentType appType) {
        LoadContext<Appointment> lc = new LoadContext<>(Appointment.class);
        View view = metadata.getViewRepository().getView(Appointment.class, "edit");
        lc.setView(view);
        LoadContext.Query query = new LoadContext.Query("select app from am$Appointment app " +
                "where app.appointmentType.id = :id");
        query.setParameter("id", appType.getId());
        lc.setQuery(query);
        List<Appointment> apps = dataService.loadList(lc);

        // Reloaded with the withProcRoles view so getProcRole is loaded; the type passed in came
        // from the listener's edit-view reload.
        appType = dataService.reload(appType, metadata.getViewRepository().
                getView(AppointmentType.class, "withProcRoles"));
        List<Integer> procRoleOrderList = new ArrayList<>();
        final ProcRole procRole = appType.getProcRole();

        for (Appointment app : apps) {
            List<AppointmentUser> appUsers = app.getAppointmentUsers();
            for (AppointmentUser appUser : appUsers) {
                final Integer order = appUser.getSortOrder();
                insertOrder(procRoleOrderList, order);
            }
        }

        sortOrderList(procRoleOrderList);

        String orderSuffix;

        for (final Integer order : procRoleOrderList) {
            orderSuffix = " (" + order + ") ";
            String title = procRole.getName() + orderSuffix;
            appointmentsTable.addGeneratedColumn(title, new Table.ColumnGenerator<Appointment>() {
                @Override
                public Component generateCell(Appointment item) {
                    List<AppointmentUser> appointmentUsers = item.getAppointmentUsers();
                    // A row without a user list gets an empty label.
                    if (appointmentUsers == null) {
                        return componentsFactory.createComponent(Label.NAME);
                    }

                    boolean emptyCell = true;
                    StringBuilder usersCell = new StringBuilder();

                    for (AppointmentUser appUser : appointmentUsers) {
                        if (order.equals(appUser.getSortOrder())) {
                            emptyCell = false;
                            usersCell.append(getUserName(appUser));
                            usersCell.append(", ");
                        }
                    }

                    Label<String> label = (Label) componentsFactory.createComponent(Label.NAME);
                    // Names are joined with a comma and space, and the trailing separator is cut
                    // by dropping the last two characters; with no matching user the cell is
                    // empty.
                    String labelValue = !emptyCell ?
                            usersCell.substring(0, usersCell.length() - 2) : "";
                    label.setValue(labelValue);
                    return label;
                }
            });

            generatedColumnsIds.add(title);
        }
    }

    protected String getUserName(AppointmentUser appointmentUser) {
        return userFormatTools.formatOfficial(appointmentUser.getUser());
    }

    /**
     * Appends order to pList only when no element equals it, keeping first-seen order;
     * sortOrderList puts the list in ascending order afterwards.
     */
    protected void insertOrder(List<Integer> pList, Integer order) {
        boolean contains = false;
        for (Integer i : pList) {
            if (i.equals(order)) {
                contains = true;
                break;
            }
        }
        if (!contains) {
            pList.add(order);
        }
    }


    /**
     * Shows the appointment's order value, the field the move up and move down buttons swap.
     */
    protected void addOrderColumn() {
        appointmentsTable.addGeneratedColumn(getMessage("order"), new Table.ColumnGenerator<Appointment>() {
            @Override
            public Component generateCell(Appointment entity) {
                Label<Integer> label = (Label) componentsFactory.createComponent(Label.NAME);
                if (entity != null) {
                    label.setValue(entity.getOrder());
                }
                return label;
            }
        });
    }

    /**
     * Sorts ascending by the natural order of Integer.
     */
    protected void sortOrderList(List<Integer> pList) {
        Collections.sort(pList, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1.compareTo(o2);
            }
        });
    }

    /**
     * The empty override means the superclass's settings saving does not run for this screen.
     */
    @Override
    public void saveSettings() {
    }

    /**
     * When the current user in userDs changes and a type is current, the candidate users are
     * requeried without that user.
     */
    protected class UserDsListener implements com.telsaria.cuba.gui.data.Datasource.ItemChangeListener<User> {
        @Override
        public void itemChanged(Datasource.ItemChangeEvent<User> event) {
            if (appointmentTypesDs.getItem() != null) {
                refreshAlternateDsQuery(appointmentTypesDs.getItem(), event.getItem());
            }
        }
    }

    /**
     * Finds or creates the reassignDs item with the same UUID as the checkbox's appointment,
     * attaching the appointment from appointmentsDs on creation, and stores the checkbox value as
     * its selected flag for executeReassign to read.
     */
    protected class CheckBoxValueListener implements Consumer<HasValue.ValueChangeEvent<Boolean>> {
        @Override
        public void accept(HasValue.ValueChangeEvent<Boolean> event) {
            UUID uuid = UUID.fromString(event.getSource().getId());
            AppointmentReassignmentInfo info = reassignDs.getItem(uuid);
            if (info == null) {
                info = new AppointmentReassignmentInfo(uuid);
                info.setAppointment(appointmentsDs.getItem(uuid));
                reassignDs.addItem(info);
            }
            info.setSelected(event.getValue());
        }
    }

    /**
     * Edit action that passes the current type, reloaded with the edit view, to the editor as the
     * appointmentType parameter.
     */
    protected class AppointmentEditAction extends EditAction {

        public AppointmentEditAction() {
            super(appointmentsTable);
            this.id = "edit";
        }

        public Map<String, Object> getWindowParams() {
            Map<String, Object> params = new HashMap<String, Object>();
            AppointmentType type = typeLookup.getValue();
            type = getDsContext().getDataSupplier().reload(type, "edit");
            params.put("appointmentType", type);
            return params;
        }

        @Override
        protected void afterCommit(Entity entity) {
            // Setting the type to null and back runs the type listener twice, which disables and
            // re-enables the controls, clears both user lookups and rebuilds the dynamic columns
            // from the saved data.
            AppointmentType value = typeLookup.getValue(); //refresh appointments table
            typeLookup.setValue(null);
            typeLookup.setValue(value);
        }
    }

    /**
     * Uses the same window parameters and the same post-commit refresh as the edit action, for
     * newly created appointments.
     */
    protected class AppointmentCreateAction extends CreateAction {

        public AppointmentCreateAction() {
            super(appointmentsTable);
            this.id = "create";
        }

        @Override
        public Map<String, Object> getWindowParams() {
            Map<String, Object> params = new HashMap<String, Object>();
            AppointmentType type = typeLookup.getValue();
            type = getDsContext().getDataSupplier().reload(type, "edit");
            params.put("appointmentType", type);
            return params;
        }

        @Override
        protected void afterCommit(Entity entity) {
            AppointmentType value = typeLookup.getValue(); //refresh appointments table
            typeLookup.setValue(null);
            typeLookup.setValue(value);
        }
    }
}
