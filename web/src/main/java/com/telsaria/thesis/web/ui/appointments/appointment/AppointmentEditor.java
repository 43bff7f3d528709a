/*
 * Edits an Appointment whose type defines a list of conditions, building one input widget per
 * condition in a grid that holds two conditions per row, and keeping a string ConditionValue for
 * each condition in step with its widget. setItem runs after init: it builds the grid, gives a new
 * appointment the next order number, and then either creates an empty ConditionValue per condition
 * or pushes stored strings back into the widgets, which it finds by condition id. linkMap maps
 * that same id string to its ConditionValue and is shared by the value listeners, which write
 * dates as formatted text, entities as their UUID and multi-entity selections as delimited UUID
 * lists. On commit, users must not repeat a sort order, conditions and participants must be filled
 * unless a script is chosen, and a new appointment's order number is recomputed.
 */
package com.telsaria.thesis.web.ui.appointments.appointment;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.gui.Notifications;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.TokenList;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsBuilder;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.gui.components.WebGridLayout;
import com.telsaria.cuba.web.gui.components.WebTextField;
import com.telsaria.cuba.web.gui.components.WebVBoxLayout;
import com.telsaria.thesis.core.app.appointment.AppointmentService;
import com.telsaria.thesis.core.app.appointment.ConditionsUtils;
import com.telsaria.thesis.core.config.AppointmentConfig;
import com.telsaria.thesis.core.entity.appointment.Appointment;
import com.telsaria.thesis.core.entity.appointment.AppointmentScript;
import com.telsaria.thesis.core.entity.appointment.AppointmentType;
import com.telsaria.thesis.core.entity.appointment.AppointmentUser;
import com.telsaria.thesis.core.entity.appointment.Condition;
import com.telsaria.thesis.core.entity.appointment.ConditionValue;
import com.telsaria.thesis.core.enums.Operation;
import com.telsaria.workflow.core.entity.Proc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.TemporalType;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Everything past init assumes setItem has already set appointmentType, since grid building, the
 * user actions and the listeners all read it.
 */
public class AppointmentEditor extends AbstractEditor<Appointment> {

    @Inject
    protected AppointmentService appointmentService;
    @Inject
    protected DataSupplier dataService;
    @Inject
    protected Table usersTable;
    @Inject
    protected Metadata metadata;
    @Inject
    protected Messages messages;
    @Inject
    protected ComponentsFactory componentsFactory;
    @Inject
    protected Datasource<Appointment> appointmentDs;
    @Inject
    protected CollectionDatasource<AppointmentUser, UUID> appointmentUsersDs;
    @Inject
    protected CollectionDatasource<ConditionValue, UUID> conditionValuesDs;
    @Inject
    protected TextField<Integer> orderTF;
    @Named("usersTable.create")
    protected CreateAction userCreateAction;
    @Inject
    protected Button btnCreate;

    /**
     * Read from configuration in init; supplies the date and date-time patterns and the delimiter
     * that joins UUIDs of multi-entity conditions.
     */
    protected AppointmentConfig appointmentConfig;

    /**
     * Taken from the edited item in setItem and dereferenced without null checks by later methods
     * and by the user table actions.
     */
    protected AppointmentType appointmentType;

    /**
     * Width given to every widget that getComponentForCondition returns.
     */
    private static final String COMPONENT_WIDTH = "200";

    /**
     * Built in init from the configured date pattern; getValueString uses it to write
     * DATE-temporal values, and setItem parses them back with its own formatter built from the
     * same pattern.
     */
    protected SimpleDateFormat dateFormat;

    /**
     * Counterpart of dateFormat for properties that are not DATE-temporal, so the stored string
     * carries a time part.
     */
    protected SimpleDateFormat dateTimeFormat;

    /**
     * Key is the condition id as a string, which is also the id of the condition's widget, so a
     * listener can reach the ConditionValue from the id of the component that fired.
     */
    protected Map<String, ConditionValue> linkMap = new HashMap<>();
    @Inject
    private PickerField<AppointmentScript> conditionScript;
    @Inject
    private Logger log;
    @Inject
    private PickerField<AppointmentScript> participantScript;
    @Inject
    private Notifications notifications;

    @Override
    public void init(Map<String, Object> params) {
        // The configuration is loaded before super.init, and the formatters below can only be
        // built once it is present.
        appointmentConfig = AppBeans.get(Configuration.class).getConfig(AppointmentConfig.class);
        super.init(params);

        // Replaces the users table's create and edit actions with versions that pass process data
        // to the dialog, and adds a remove action.
        initUsersTableActions();

        dateFormat = new SimpleDateFormat(appointmentConfig.getDateFormat());
        dateTimeFormat = new SimpleDateFormat(appointmentConfig.getDateTimeFormat());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setItem(Entity item) {
        // getItem is read only after super.setItem, so the code below works on the instance the
        // editor holds.
        super.setItem(item);

        Appointment appointment = getItem();

        appointmentType = appointment.getAppointmentType();

        // The grid has to exist before stored values are restored below, because that step looks
        // widgets up inside the "grid" component by condition id.
        initConditionsGrid();

        if (PersistenceHelper.isNew(appointment)) {
            // The field is unlocked only long enough to show the number and then locked again;
            // commitAndClose computes the number once more, so this is the value at opening time.
            int order = appointmentService.getNextAppointmentOrder(appointmentType);
            orderTF.setEditable(true);
            orderTF.setValue(order);
            orderTF.setEditable(false);
        }

        List<Condition> conditions = appointmentType.getConditions();
        if (conditions != null) {
            List<ConditionValue> conditionValues = appointment.getConditionValues();
            // With no stored values, one blank ConditionValue is created per condition, in the
            // type's order, and registered in both the datasource and linkMap; the widgets stay
            // empty.
            if (conditionValues == null) {
                conditionValues = new ArrayList<>();
                appointment.setConditionValues(conditionValues);
                for (Condition cond : conditions) {
                    ConditionValue conditionValue = metadata.create(ConditionValue.class);
                    conditionValue.setAppointment(appointment);
                    conditionValue.setCondition(cond);
                    conditionValues.add(conditionValue);
                    conditionValuesDs.addItem(conditionValue);
                    linkMap.put(cond.getId().toString(), conditionValue);
                }
            } else {
                // Local formatters with the same patterns as the fields, used only to parse stored
                // strings back into dates.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(appointmentConfig.getDateFormat());
                SimpleDateFormat simpleDateTimeFormat = new SimpleDateFormat(appointmentConfig.getDateTimeFormat());

                // Each condition is matched to the first stored value whose condition is equal; a
                // condition with no stored value gets a new blank one through createCondition.
                for (Condition cond : conditions) {
                    boolean exists = false;
                    ConditionValue existValue = null;
                    for (ConditionValue cValue : conditionValues) {
                        if (cond.equals(cValue.getCondition())) {
                            exists = true;
                            existValue = cValue;
                            break;
                        }
                    }
                    if (exists) {
                        conditionValuesDs.addItem(existValue);
                        linkMap.put(cond.getId().toString(), existValue);
                        //Set conditions values
                        final String id = cond.getId().toString();
                        // getComponentNN fails if no component has this id; the grid is built only
                        // when the type has conditions, and only then does this loop run.
                        GridLayout grid = (GridLayout) getComponentNN("grid");
                        // Null when getComponentForCondition produced no widget for this
                        // condition, in which case none of the branches below apply and the value
                        // is only registered.
                        Component component = grid.getComponent(id);
                        if (component instanceof com.telsaria.cuba.gui.components.DateField) {
                            try {
                                DateField dateField = (DateField) component;
                                // DAY resolution is set only for DATE-temporal properties, so the
                                // date-only pattern is used there; otherwise the string is parsed
                                // with the date-time pattern, and a string that fails to parse
                                // leaves the field empty.
                                if (dateField.getResolution().equals(DateField.Resolution.DAY)) {
                                    dateField.setValue(simpleDateFormat.parse(existValue.getValue()));
                                } else {
                                    dateField.setValue(simpleDateTimeFormat.parse(existValue.getValue()));
                                }
                            } catch (ParseException ignored) {
                            }
                        } else if (component instanceof LookupField) {
                            // The condition's Java class decides how the text is read back: a
                            // Boolean becomes "" when blank and otherwise Boolean.valueOf, so
                            // "true" gives TRUE and any other text gives FALSE; an enum is looked
                            // up by constant name, as written by getValueString.
                            Class clazz = ConditionsUtils.getJavaClassForPropertyInCondition(cond);
                            if (clazz.equals(Boolean.class)) {
                                ((LookupField) component).setValue(StringUtils.isBlank(existValue.getValue()) ? "" : Boolean.valueOf(existValue.getValue()));
                            } else if (clazz.isEnum()) {
                                if (StringUtils.isNotBlank(existValue.getValue())) {
                                    Enum enumValue = Enum.valueOf(clazz, existValue.getValue());
                                    ((LookupField) component).setValue(enumValue);
                                } else {
                                    ((LookupField) component).setValue(null);
                                }
                            }
                        } else if (component instanceof PickerField) {
                            // The stored text is an entity UUID, which is loaded and shown in the
                            // picker.
                            setEntityPickerFieldValue((PickerField) component, existValue.getValue());
                        } else if (component instanceof TokenList) {
                            // The stored text is a delimited list of UUIDs whose entities are
                            // added to the token list's own datasource.
                            setEntityTokenListValue((TokenList) component, existValue.getValue());
                        } else if (component instanceof TextField) {
                            ((TextField) component).setValue(existValue.getValue());
                        }
                    } else {
                        // Happens when a condition was added to the type after this appointment
                        // stored its values; getConditionValues is non-null on this branch, which
                        // createCondition relies on.
                        createCondition(cond);
                    }
                }
            }
            ((DatasourceImplementation) conditionValuesDs).setModified(false);
            ((DatasourceImplementation) appointmentDs).setModified(false);
        }

        // Keeps the create controls enabled or disabled as users are added or removed afterwards.
        appointmentUsersDs.addCollectionChangeListener(new UserTableActionEnableListener());
        // A role that allows only one user and already has one gets all three create controls
        // disabled at opening; the listener above handles later changes.
        boolean multi = appointmentType.getProcRole().getMultiUser();
        if (!multi && appointmentUsersDs.size() != 0) {
            userCreateAction.setEnabled(false);
            btnCreate.setEnabled(false);
            usersTable.getAction("create").setEnabled(false);
        }
    }

    /**
     * Appends a blank value to the item's existing list, so it needs getConditionValues to be
     * non-null, and registers it under the condition id like the values created in setItem.
     */
    protected void createCondition(Condition condition) {
        ConditionValue conditionValue = metadata.create(ConditionValue.class);
        conditionValue.setAppointment(getItem());
        conditionValue.setCondition(condition);
        List<ConditionValue> conditionValues = getItem().getConditionValues();
        conditionValues.add(conditionValue);
        conditionValuesDs.addItem(conditionValue);
        linkMap.put(condition.getId().toString(), conditionValue);
    }

    @Override
    protected void initNewItem(Appointment item) {
        // The type comes from the "appointmentType" screen parameter; setItem dereferences it, so
        // a new appointment can only be opened with that parameter set.
        item.setAppointmentType((AppointmentType) getContext().getParamValue("appointmentType"));
    }

    /**
     * An empty id array returns an empty list without querying; otherwise every id is parsed as a
     * UUID and the matching entities of the given class are loaded in the "_minimal" view with one
     * "in" query.
     */
    protected Collection<Entity> loadEntities(Class clazz, String[] ids) {
        if (ids.length == 0)
            return Collections.emptyList();
        List<UUID> uuids = new ArrayList<>(ids.length);
        for (String id : ids) {
            uuids.add(UuidProvider.fromString(id));
        }
        return dataService.loadList(
                new LoadContext(clazz)
                        .setQuery(
                                new LoadContext.Query("select e from " + metadata.getClassNN(clazz).getName() + " e" +
                                        "    where e.id in :ids")
                                        .setParameter("ids", uuids)
                        )
                        .setView("_minimal")
        );
    }

    /**
     * A blank value clears the picker; a value that UUID.fromString rejects with
     * IllegalArgumentException also clears it instead of failing, and any other value is loaded by
     * id using the picker's meta class.
     */
    protected void setEntityPickerFieldValue(PickerField<Entity> field, String value) {
        if (StringUtils.isBlank(value)) {
            field.setValue(null);
        } else {
            try {
                LoadContext<Entity> loadContext = new LoadContext<>(field.getMetaClass());
                loadContext.setId(UUID.fromString(value));
                Entity entity = dataService.load(loadContext);
                field.setValue(entity);
            } catch (IllegalArgumentException e) {
                field.setValue(null);
            }
        }
    }

    /**
     * A blank value leaves the token list untouched, so it keeps whatever its datasource already
     * holds.
     */
    protected void setEntityTokenListValue(TokenList tokenList, String value) {
        if (StringUtils.isBlank(value)) {
            return;
        }

        List<Object> list;
        try {
            // String.split treats the delimiter as a regular expression; with delimiter "," the
            // text "idA,idB" gives two UUIDs, and a single malformed part throws, which sets list
            // to null and returns before any query.
            list = Lists.newArrayList(
                    Iterables.transform(
                            Lists.newArrayList(value.split(appointmentConfig.getInListConditionDelimiter())),
                            new Function<String, Object>() {
                                @Override
                                public Object apply(String input) {
                                    return UUID.fromString(input);
                                }
                            }
                    )
            );
        } catch (IllegalArgumentException e) {
            list = null;
        }

        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        LoadContext<Entity> loadContext = new LoadContext<>(tokenList.getDatasource().getMetaClass());
        // The entity name comes from the meta class of the token list's datasource, so the ids are
        // looked up in that entity only.
        String queryString = "select e from " + loadContext.getMetaClass() + " e where e.id in :ids";
        LoadContext.Query query = new LoadContext.Query(queryString);

        query.setParameter("ids", list);
        loadContext.setQuery(query);

        // The "_minimal" view is loaded because the token list only needs to show the entities.
        loadContext.setView("_minimal");
        List<Entity> entities = dataService.loadList(loadContext);

        // Listeners are suspended while adding, so the datasource's change listener does not fire
        // for each addItem during loading.
        tokenList.getDatasource().suspendListeners();
        if (CollectionUtils.isNotEmpty(entities)) {
            for (Entity entity : entities) {
                tokenList.getDatasource().addItem(entity);
            }
        }
        tokenList.getDatasource().resumeListeners();
    }

    protected void initUsersTableActions() {
        usersTable.addAction(new AppointmentUserCreateAction());
        usersTable.addAction(new AppointmentUserEditAction());
        // The remove action works on the selected AppointmentUser rows.
        usersTable.addAction(new RemoveAction(usersTable));
    }

    @Override
    public boolean validateAll() {
        // Short-circuits, so the duplicate-user check runs only when the standard validation
        // passes.
        return super.validateAll() && validateUsers();
    }

    protected boolean validateUsers() {
        // Groups the table's rows by user so that sort orders are compared within each user only.
        Map<User, List<AppointmentUser>> byUsers = appointmentUsersDs.getItems().stream()
                .collect(Collectors.groupingBy(AppointmentUser::getUser));

        List<String> errors = Lists.newArrayList();

        for (User user : byUsers.keySet()) {
            Set<Integer> sortOrders = Sets.newHashSet();

            // Stops at the first sort order already seen for this user; for example orders 1, 2, 1
            // return true at the third row, while 1, 2, 3 return false.
            boolean hasDuplicates = byUsers.get(user).stream().anyMatch(appointmentUser -> {
                if (sortOrders.contains(appointmentUser.getSortOrder())) {
                    return true;
                }

                sortOrders.add(appointmentUser.getSortOrder());
                return false;
            });

            if (hasDuplicates) {
                // One message per user with a repeated sort order, naming the user by instance
                // name.
                errors.add(formatMessage("AppointmentEditor.duplicateUserError",
                        metadata.getTools().getInstanceName(user)));
            }
        }

        if (!errors.isEmpty()) {
            // All messages are joined into a single tray notification, and returning false stops
            // the commit.
            String errorMessage = String.join("\n", errors);

            AppUI.getCurrent().getNotifications().create()
                    .withDescription(errorMessage)
                    .withType(Notifications.NotificationType.TRAY)
                    .show();

            return false;
        }

        return true;
    }

    @Override
    protected boolean preCommit() {
        // Commit is blocked when no condition script is chosen and some non-string condition is
        // empty, or when no participant script is chosen and no users are listed; choosing a
        // script lifts the matching requirement.
        if ((conditionScript.isEmpty() && !checkConditionsFilled())
                || (participantScript.isEmpty() && appointmentUsersDs.getItems().isEmpty())) {

            notifications.create(Notifications.NotificationType.WARNING)
                    .withCaption(messages.getMessage(AppointmentEditor.class, "mandatoryFieldsNotFilled"))
                    .show();
            return false;
        }

        return true;
    }

    @Override
    public void commitAndClose() {
        // A new appointment gets the next order number as of the moment of commit
        if (PersistenceHelper.isNew(getItem())) {
            // The number is requested again at commit, and replaces the one shown since setItem if
            // they differ.
            int order = appointmentService.getNextAppointmentOrder(appointmentType);
            Appointment appointment = getItem();
            int currOrder = appointment.getOrder();
            if (order != currOrder) {
                appointment.setOrder(order);
            }
        }
        super.commitAndClose();
    }

    protected void initConditionsGrid() {
        final List<Condition> conditions = appointmentType.getConditions();
        // With no conditions no grid is built, so no component has the id "grid".
        if (conditions == null || conditions.isEmpty()) return;

        final int size = conditions.size();

        // Rows round up because two conditions share a row: 5 conditions give 5 / 2 + 5 % 2 = 2 +
        // 1 = 3 rows.
        final int rowsCount = size / 2 + size % 2;
        final GridLayout grid = (GridLayout) componentsFactory.createComponent(WebGridLayout.class);
        grid.setId("grid");
        grid.setWidth("-1");
        grid.setHeight("-1");
        grid.setSpacing(true);
        grid.setMargin(true, false, true, false);
        // Six columns hold two conditions per row, each taking a property label, an operation
        // label and a widget.
        grid.setColumns(6);
        grid.setRows(rowsCount);

        for (int i = 0; i < size; i++) {
            // Even indexes go to columns 0 to 2 and odd ones to columns 3 to 5; index 3 lands in
            // row 1 starting at column 3.
            final int rowNumber = i / 2;
            final int colNumber = 3 * (i % 2);
            final Condition condition = conditions.get(i);

            Component conditionComponent = getComponentForCondition(condition);
            // A condition whose property class cannot be resolved gets no cells here, but setItem
            // still gives it a ConditionValue.
            if (conditionComponent != null) {
                Label<String> propertyLabel = (Label) componentsFactory.createComponent("label");
                propertyLabel.setWidth("-1");
                propertyLabel.setValue(condition.getLocProperty());
                grid.add(propertyLabel, colNumber, rowNumber);

                Label<String> operationLabel = (Label) componentsFactory.createComponent("label");
                operationLabel.setWidth("-1");
                final String operationKey = condition.getOperation().getId();
                // The operation caption is the localized message "Operation." plus the operation's
                // id, read from the Operation class's messages.
                String locOperation = messages.getMessage(Operation.class, "Operation." + operationKey);
                operationLabel.setValue(locOperation);
                operationLabel.setStyleName("bold");

                grid.add(operationLabel, colNumber + 1, rowNumber);
                grid.add(conditionComponent, colNumber + 2, rowNumber);
            }
        }

        // The grid is placed into the screen's "conditionsVBox" container, which must be declared
        // in the screen layout.
        final WebVBoxLayout vBox = (WebVBoxLayout) getComponentNN("conditionsVBox");
        vBox.add(grid);
    }

    /**
     * Checks that condition values are fulfilled and contain some value
     *
     * @return true if every non-string condition has a non-empty value
     */
    private boolean checkConditionsFilled() {
        // String conditions may stay empty; every other type needs a value that is neither null
        // nor "", and an empty collection counts as filled.
        final Collection<ConditionValue> items = conditionValuesDs.getItems();
        for (ConditionValue conditionValue : items) {
            final Class javaClass = ConditionsUtils.getJavaClassForPropertyInCondition(conditionValue.getCondition());
            if (!String.class.equals(javaClass) &&
                    (conditionValue.getValue() == null || conditionValue.getValue().equals(""))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Widget choice follows the property's Java class: a single date gets a DateField, a Boolean
     * gets a yes/no lookup, a single enum gets a lookup of its constants, an entity gets a picker
     * or token list, and all else, including multi dates and multi enums, gets a text field; an
     * unresolved class gives null.
     */
    protected Component getComponentForCondition(Condition condition) {
        final Class javaClass = ConditionsUtils.getJavaClassForPropertyInCondition(condition);
        if (javaClass == null) return null;

        Component component;
        if (Date.class.isAssignableFrom(javaClass) && !condition.getOperation().isMulti()) {
            final DateField dateField = (DateField) componentsFactory.createComponent("dateField");
            dateField.addValueChangeListener(new AppValueListener());

            String entityName = condition.getAppointmentType().getEntityName();
            MetaPropertyPath propertyPath = metadata.getClassNN(entityName).getPropertyPath(condition.getProperty());

            // A property that cannot be resolved gives a null type, and a property without the
            // "cuba.temporal" annotation counts as TIMESTAMP, so both get minute resolution.
            TemporalType temporalType = propertyPath == null ? null :
                    (TemporalType) propertyPath.getMetaProperty().getAnnotations().getOrDefault("cuba.temporal", TemporalType.TIMESTAMP);

            if (temporalType == TemporalType.DATE) {
                dateField.setResolution(com.telsaria.cuba.gui.components.DateField.Resolution.DAY);
            } else {
                dateField.setResolution(com.telsaria.cuba.gui.components.DateField.Resolution.MIN);
            }
            component = dateField;
        } else if (Boolean.class.equals(javaClass)) {
            final LookupField<Object> lookup = (LookupField) componentsFactory.createComponent("lookupField");
            final HashMap<String, Object> optionsMap = new HashMap<>();
            // Captions are localized while the values are real Booleans, which getValueString
            // writes as "true" or "false".
            optionsMap.put(getMessage("yes"), Boolean.TRUE);
            optionsMap.put(getMessage("no"), Boolean.FALSE);
            lookup.setOptionsMap(optionsMap);
            lookup.addValueChangeListener(new AppValueListener());
            component = lookup;
        } else if (javaClass.isEnum() && !condition.getOperation().isMulti()) {
            final LookupField<Object> lookup = (LookupField) componentsFactory.createComponent("lookupField");
            final Object[] enumConstants = javaClass.getEnumConstants();
            final HashMap<String, Object> optionsMap = new HashMap<>();
            for (Object enumConstant : enumConstants) {
                // Each constant is listed under its localized caption, so the stored value is the
                // constant and not its caption.
                optionsMap.put(messages.getMessage((Enum) enumConstant), enumConstant);
            }
            lookup.setOptionsMap(optionsMap);
            lookup.addValueChangeListener(new AppValueListener());
            component = lookup;
        } else if (Entity.class.isAssignableFrom(javaClass)) {
            component = createEntityField(condition);
        } else {
            component = componentsFactory.createComponent("textField");
            ((WebTextField) component).addValueChangeListener(new AppValueListener());
        }
        // The id set here, the condition id, is what setItem and AppValueListener use to pair the
        // widget with its ConditionValue.
        component.setWidth(COMPONENT_WIDTH);
        component.setId(condition.getId().toString());
        // Widgets that belong to a frame are attached to this screen.
        if (component instanceof Component.BelongToFrame) {
            ((Component.BelongToFrame) component).setFrame(this);
        }
        return component;
    }

    /**
     * Falls back to a plain text field when the class has no meta class or no lookup or browse
     * screen is registered; otherwise uses the lookup screen if one exists and the browse screen
     * if not.
     */
    protected Component createEntityField(Condition condition) {
        Component component;

        Class clazz = ConditionsUtils.getJavaClassForPropertyInCondition(condition);
        MetaClass metaClass = metadata.getClass(clazz);
        if (metaClass == null) {
            component = componentsFactory.createComponent("textField");
            ((WebTextField) component).addValueChangeListener(new AppValueListener());
            return component;
        }

        WindowConfig windowConfig = AppBeans.get("cuba_WindowConfig");
        String screen = windowConfig.getLookupScreenId(metaClass);
        screen = windowConfig.hasWindow(screen) ? screen : windowConfig.getBrowseScreenId(metaClass);

        if (!windowConfig.hasWindow(screen)) {
            component = componentsFactory.createComponent("textField");
            ((WebTextField) component).addValueChangeListener(new AppValueListener());
            return component;
        }

        // Multi-value operations get a TokenList backed by its own collection datasource that
        // never refreshes from the database and is never committed; the ConditionValue is updated
        // only through the listener below.
        if (condition.getOperation().isMulti()) {
            // TokenList field
            TokenList tokenList = (TokenList) componentsFactory.createComponent("tokenList");

            DsBuilder builder = new DsBuilder(getDsContext());
            CollectionDatasource cds = builder.setRefreshMode(CollectionDatasource.RefreshMode.NEVER)
                    .setAllowCommit(false)
                    .setId(clazz.getSimpleName() + "Ds")
                    .setMetaClass(metaClass)
                    .setViewName("_local")
                    .buildCollectionDatasource();
            cds.refresh();
            cds.addCollectionChangeListener(e -> {
                ConditionValue cv = linkMap.get(condition.getId().toString());

                // With two selected items the value becomes their two ids joined by the configured
                // delimiter, and the instance names are joined by ", " with nulls skipped.
                cv.setValue(Joiner.on(appointmentConfig.getInListConditionDelimiter()).join(e.getDs().getItemIds()));
                cv.setEntityInstanceName(Joiner.on(", ").skipNulls()
                        .join(Iterables.transform(e.getDs().getItemIds(), new Function<UUID, String>() {
                            @Override
                            public String apply(UUID input) {
                                Entity value = e.getDs().getItem(input);
                                return value != null ? value.getInstanceName() : null;
                            }
                        })));
            });
            tokenList.setDatasource(cds);
            tokenList.setLookup(true);
            tokenList.setLookupOpenMode(WindowManager.OpenType.NEW_TAB);
            tokenList.setLookupScreen(screen);
            tokenList.setAddButtonCaption(messages.getMessage(TokenList.class, "actions.Select"));
            tokenList.setInline(true);
            tokenList.setSimple(true);
            tokenList.setMultiSelect(true);
            component = tokenList;
        } else {
            // PickerField
            PickerField<Entity> pickerField = (PickerField) componentsFactory.createComponent("pickerField");
            // The picker's lookup action opens the screen chosen above; clear and open actions are
            // added as well, and clearing sends a null value that the listener stores as "".
            pickerField.addLookupAction();
            pickerField.setMetaClass(metaClass);

            PickerField.LookupAction lookupAction =
                    (PickerField.LookupAction) pickerField.getAction(PickerField.LookupAction.NAME);
            lookupAction.setLookupScreen(screen);
            pickerField.addClearAction();
            pickerField.addOpenAction();
            pickerField.addValueChangeListener(new AppValueListener());
            component = pickerField;
        }

        return component;
    }

    /**
     * Disables all three create controls while a single-user role has at least one user, and
     * enables them again once the list is empty or the role allows several users.
     */
    protected class UserTableActionEnableListener implements CollectionDatasource.CollectionChangeListener<AppointmentUser, UUID> {
        @Override
        public void collectionChanged(CollectionDatasource.CollectionChangeEvent event) {
            boolean multi = appointmentType.getProcRole().getMultiUser();
            if (!multi && event.getDs().size() != 0) {
                userCreateAction.setEnabled(false);
                btnCreate.setEnabled(false);
                usersTable.getActionNN("create").setEnabled(false);
            } else {
                userCreateAction.setEnabled(true);
                btnCreate.setEnabled(true);
                usersTable.getActionNN("create").setEnabled(true);
            }
        }
    }

    /**
     * Opens the user dialog with the process id, taken after reloading the type's process in its
     * "edit" view, the process role and an isCreate flag of true; for multi-user roles it also
     * passes roleUserCount as the current row count plus one.
     */
    protected class AppointmentUserCreateAction extends CreateAction {

        public AppointmentUserCreateAction() {
            super(usersTable);
            id = "create";
            openType = WindowManager.OpenType.DIALOG;
        }

        @Override
        public Map<String, Object> getWindowParams() {
            Map<String, Object> params = new HashMap<>();
            Proc proc = appointmentType.getProc();
            proc = dataService.reload(proc, metadata.getViewRepository().getView(Proc.class, "edit"));
            params.put("procId", proc.getId());
            params.put("procRole", appointmentType.getProcRole());
            if (appointmentType.getProcRole().getMultiUser())
                params.put("roleUserCount", appointmentUsersDs.size() + 1);
            params.put("isCreate", true);
            return params;
        }
    }

    /**
     * Passes the same parameters as the create action but with isCreate false; roleUserCount is
     * still the row count plus one.
     */
    protected class AppointmentUserEditAction extends EditAction {
        public AppointmentUserEditAction() {
            super(usersTable);
            id = "edit";
            openType = WindowManager.OpenType.DIALOG;
        }

        public Map<String, Object> getWindowParams() {
            Map<String, Object> params = new HashMap<>();
            Proc proc = appointmentType.getProc();
            proc = dataService.reload(proc, metadata.getViewRepository().getView(Proc.class, "edit"));
            params.put("procId", proc.getId());
            params.put("procRole", appointmentType.getProcRole());
            if (appointmentType.getProcRole().getMultiUser())
                params.put("roleUserCount", appointmentUsersDs.size() + 1);
            params.put("isCreate", false);
            return params;
        }
    }

    /**
     * Writes a widget's new value into the ConditionValue found by the widget id; a null value is
     * stored as "", and the instance name is kept only when the value is an entity and cleared
     * otherwise.
     */
    protected class AppValueListener<T> implements Consumer<HasValue.ValueChangeEvent<T>> {
        @Override
        public void accept(HasValue.ValueChangeEvent<T> event) {
            String id = event.getSource().getId();
            ConditionValue cv = linkMap.get(id);
            String propertyName = cv.getAppointment().getAppointmentType().getEntityName();
            MetaClass metaClass = metadata.getClassNN(propertyName);
            // The property is resolved on the appointment type's entity, so a Date can be written
            // with the pattern that matches its temporal type.
            MetaPropertyPath metaPropertyPath = metaClass.getPropertyPath(cv.getCondition().getProperty());
            MetaProperty metaProperty = metaPropertyPath == null ? null : metaPropertyPath.getMetaProperty();
            cv.setValue(event.getValue() == null ? "" : getValueString(event.getValue(), metaProperty));
            cv.setEntityInstanceName(event.getValue() instanceof Entity ? ((Entity) event.getValue()).getInstanceName() : null);
        }
    }

    /**
     * A date is written with the date-only pattern when its property is DATE-temporal and with the
     * date-time pattern otherwise; an entity becomes its id string, and any other value uses
     * toString, so an enum gives its constant name and setItem reads it back with Enum.valueOf.
     */
    protected String getValueString(Object value, MetaProperty metaProperty) {
        if (value instanceof Date) {
            TemporalType temporalType = (TemporalType) metaProperty.getAnnotations().getOrDefault("cuba.temporal", TemporalType.TIMESTAMP);
            if (temporalType.equals(TemporalType.DATE)) {
                return dateFormat.format(value);
            } else
                return dateTimeFormat.format(value);
        } else if (value instanceof Entity) {
            return ((Entity) value).getId().toString();
        }
        return value.toString();
    }
}
