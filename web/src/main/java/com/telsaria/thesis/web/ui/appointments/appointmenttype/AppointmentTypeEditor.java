/*
 * Edits an appointment type: the card entity class it applies to, a workflow process and role, and
 * an ordered list of conditions. init reads the allowed card classes and process codes from
 * configuration and fills the entity lookup. setItem then resolves the selected class, attaches
 * the field listeners, checks whether appointments already use this type, and loads the processes
 * that match the entity. Changing the entity clears the process and role and, after confirmation,
 * the conditions; changing the process clears the role. The condition actions pass the selected
 * class and next sort order to the condition editor, and warn about dependent appointments until
 * the user accepts, and those appointments are synced after a successful commit.
 */
package com.telsaria.thesis.web.ui.appointments.appointmenttype;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.app.appointment.AppointmentService;
import com.telsaria.thesis.core.config.AppointmentConfig;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.appointment.Appointment;
import com.telsaria.thesis.core.entity.appointment.AppointmentType;
import com.telsaria.thesis.core.entity.appointment.Condition;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.ItemCaptionGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class AppointmentTypeEditor extends AbstractEditor<AppointmentType> {

    @Inject
    protected AppointmentService appointmentService;

    @Inject
    protected DataSupplier dataService;

    @Inject
    protected Configuration configuration;

    @Inject
    protected Table conditionsTable;

    @Inject
    protected CollectionDatasource<Condition, UUID> conditionsDs;

    @Inject
    protected CollectionDatasource<Proc, UUID> procDs;

    @Inject
    protected LookupField<String> entity;

    @Inject
    protected LookupField<Proc> proc;

    @Inject
    protected LookupField<ProcRole> procRole;

    @Inject
    protected Metadata metadata;

    @Inject
    protected LicensingService licensingService;

    /**
     * Metadata class for the class name in the entity lookup; null until a class is chosen. It is
     * passed to the condition editor as the "class" parameter.
     */
    protected MetaClass selectedClass;

    /**
     * One-shot flag set by the CANCEL branch of the entity listener so that the listener ignores
     * the change its own revert fires, then clears itself.
     */
    protected boolean changeEventLock = false;

    /**
     * True when at least one stored appointment references this type; set in setItem and used to
     * decide whether to warn and whether to sync on commit.
     */
    protected boolean hasDependentAppointments;

    /**
     * Becomes true only when the user presses OK on the dependency warning, after which condition
     * actions run without asking again in this editor.
     */
    protected boolean wasDependencyWarningShown = false;

    protected List<String> allowedCardClasses;

    protected List<String> allowedProcessCodes;

    /**
     * Passed to the condition editor as "postCloseTask"; it does nothing unless replaced.
     */
    protected Runnable conditionEditorTask = () -> {};

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        getDialogOptions().setHeight(480);
        AppointmentConfig appointmentConfig = configuration.getConfig(AppointmentConfig.class);
        // Both lists must be read before initEntitiesLookup and before any refreshProcessDs call,
        // since those methods iterate or query them.
        allowedCardClasses = appointmentConfig.getAllowedCardTypes();
        allowedProcessCodes = appointmentConfig.getAllowedProcessCodes();
        initEntitiesLookup();
        initConditionsTableActions();
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        AppointmentType appointmentType = getItem();

        // Reads the class name from the lookup after the item is set; the lookup's value is the
        // bare metadata class name, not the displayed caption.
        String className = entity.getValue();
        if (className != null) {
            selectedClass = metadata.getSession().getClass(className);
        }

        // Listeners are attached only after the item and its initial entity value are in place, so
        // loading an existing type does not clear its process, role or conditions.
        initEntityFieldListener();
        initProcFieldListener();

        // Loads every appointment of this type only to test for emptiness; any result makes later
        // condition changes ask for confirmation.
        LoadContext<Appointment> lc = new LoadContext<>(Appointment.class);
        LoadContext.Query query = new LoadContext.Query("select app from am$Appointment app " +
                "where app.appointmentType.id = :id");
        query.setParameter("id", appointmentType.getId());
        lc.setQuery(query);
        List<Appointment> appointments = dataService.loadList(lc);
        hasDependentAppointments = !appointments.isEmpty();

        refreshProcessDs();
    }

    protected void setupProcessSelect() {
        ComboBox<Proc> vProcSelect = WebComponentsHelper.unwrap(proc);
        // Captions show the instance name with the code in parentheses when present, for example a
        // process named "Review" with code "R1" shows as "Review (R1)".
        vProcSelect.setItemCaptionGenerator((ItemCaptionGenerator<Proc>) item -> {
            String procCaption = item.getInstanceName();
            if (item.getCode() != null) {
                procCaption += " (" + item.getCode() + ")";
            }
            return procCaption;
        });
    }

    protected void sortConditions() {
        CollectionDatasource.Sortable.SortInfo<MetaPropertyPath> sortInfo =
                new CollectionDatasource.Sortable.SortInfo();
        sortInfo.setOrder(CollectionDatasource.Sortable.Order.ASC);
        // Sorts ascending by each condition's "order" property; the cast requires conditionsDs to
        // be a CollectionPropertyDatasourceImpl, otherwise a ClassCastException is thrown.
        sortInfo.setPropertyPath(conditionsDs.getMetaClass().getPropertyPath("order"));
        ((CollectionPropertyDatasourceImpl) conditionsDs).sort(sortInfo);
        conditionsTable.refresh();
    }

    @Override
    public void commitAndClose() {
        // A type that fails validation or is not committed keeps the editor open and its
        // appointments as they are.
        if (!commit()) {
            return;
        }
        close(COMMIT_ACTION_ID);
        // The sync runs only after a successful commit and close, so dependent appointments are
        // updated against the stored type.
        if (hasDependentAppointments) {
            AppointmentType appointmentType = getItem();
            appointmentService.syncExistingAppointments(appointmentType);
        }
    }

    protected void initEntitiesLookup() {
        // Maps the displayed text "name (caption)" to the class name, so the lookup shows both but
        // its value is the plain name; getClassNN expects each configured name to exist in the
        // metadata.
        Map<String, String> entityOptionMap = new HashMap<>();
        for (String className : allowedCardClasses) {
            MetaClass metaClass = metadata.getClassNN(className);
            if(isEnabledByLicense(metaClass)) {
                String classToDisplay = String.format("%s (%s)",
                        metaClass.getName(),
                        messages.getTools().getEntityCaption(metaClass));
                entityOptionMap.put(classToDisplay, metaClass.getName());
            }
        }
        entity.setOptionsMap(entityOptionMap);
    }

    protected boolean isEnabledByLicense(MetaClass metaClass) {
        // When legal document integration is off, classes assignable to AccountDoc or PackageDoc
        // are left out of the lookup; otherwise every allowed class is offered.
        if(!licensingService.getLegalDocIntegrationEnabled()) {
            return !AccountDoc.class.isAssignableFrom(metaClass.getJavaClass())
                    && !PackageDoc.class.isAssignableFrom(metaClass.getJavaClass());
        }
        return true;
    }

    protected void initEntityFieldListener() {
        entity.addValueChangeListener(valueChangeEvent -> {
            // This branch is reached only by the revert that CANCEL performs, so that revert
            // neither opens a second dialog nor clears process and role.
            if (changeEventLock) {
                changeEventLock = false;
                return;
            }

            // The previous lookup value and class are captured before selectedClass is updated
            // below, so CANCEL can restore both together.
            String previousValue = valueChangeEvent.getPrevValue();
            MetaClass previousClass = selectedClass;

            // The dialog does not block. This handler carries on to the selectedClass update below
            // at once, before the user answers, so selectedClass follows the new value until a
            // CANCEL sets it back. The revert then fires the listener again, and the lock skips
            // that second pass.
            if (conditionsDs.size() > 0) {
                showOptionDialog(
                        getMessage("changeDialogTitle"),
                        getMessage("changeDialogMessage"),
                        Frame.MessageType.CONFIRMATION,
                        new DialogAction[]{
                                new DialogAction(DialogAction.Type.OK) {
                                    @Override
                                    public void actionPerform(Component component) {
                                        // The existing conditions were built for the previous
                                        // class, so OK removes them all along with the process and
                                        // role, then reloads processes for the new entity.
                                        clearConditions();
                                        procRole.setValue(null);
                                        proc.setValue(null);
                                        refreshProcessDs();
                                    }
                                },
                                new DialogAction(DialogAction.Type.CANCEL) {
                                    @Override
                                    public void actionPerform(Component component) {
                                        changeEventLock = true;
                                        entity.setValue(previousValue);
                                        selectedClass = previousClass;
                                    }
                                }
                        }
                );
            }
            else {
                // With no conditions there is nothing to confirm, so process and role are cleared
                // and processes reloaded at once.
                procRole.setValue(null);
                proc.setValue(null);
                refreshProcessDs();
            }

            String className = entity.getValue();
            // A null value, for example after clearing the lookup, leaves selectedClass at the
            // previous class.
            if (className != null) {
                selectedClass = metadata.getSession().getClass(className);
            }
        });
    }

    private void clearConditions() {
        // Iterates over a copy because removeItem changes the datasource's own item collection
        // during the loop.
        for (Condition condition : new ArrayList<>(conditionsDs.getItems())) {
            conditionsDs.removeItem(condition);
        }
    }

    protected void initProcFieldListener() {
        proc.addValueChangeListener(valueChangeEvent -> {
            // The role is cleared only on an actual change of process; a change event with equal
            // old and new values keeps it.
            if (ObjectUtils.notEqual(valueChangeEvent.getPrevValue(), valueChangeEvent.getValue())) {
                procRole.setValue(null);
            }
        });
    }

    protected void initConditionsTableActions() {
        conditionsTable.addAction(new ConditionCreateAction());
        conditionsTable.addAction(new ConditionEditAction());
        conditionsTable.addAction(new ConditionRemoveAction());
    }

    /**
     * Starts from -1 so an empty list yields order 0; for existing orders 0, 2 and 5 it returns 6,
     * so gaps are kept and the new condition goes last.
     */
    protected int getConditionNextOrder() {
        int max = -1;
        for (UUID id : conditionsDs.getItemIds()) {
            if (conditionsDs.getItemNN(id).getOrder() > max) {
                max = conditionsDs.getItemNN(id).getOrder();
            }
        }
        return max + 1;
    }

    protected void refreshProcessDs() {
        String query;
        Map<String, Object> params;
        String pattern = "select p from wf$Proc p where %s (p.cardTypes like";

        // A single "*" entry means any process code is allowed, so the code filter is left out;
        // otherwise the query limits p.code to the configured list, which is filled from the map
        // passed to refresh.
        if (allowedProcessCodes.size() == 1 && "*".equals(allowedProcessCodes.get(0))) {
            query = String.format(pattern, " ");
            params = Collections.emptyMap();
        } else {
            query = String.format(pattern, "p.code in :custom$allowedProcCodes and");
            params = Collections.singletonMap("allowedProcCodes", allowedProcessCodes);
        }
        // The part of the class name after "$" is matched inside cardTypes, so a value such as
        // "ab$Card" yields like '%Card%'; processes with no cardTypes always match.
        query = query + " '%"
                + StringUtils.substringAfter(entity.getValue(), "$")
                + "%' or p.cardTypes is null)";
        procDs.setQuery(query);
        procDs.refresh(params);
        // The caption generator is set again after each reload of the process list.
        setupProcessSelect();
    }

    protected class ConditionCreateAction extends CreateAction {

        public ConditionCreateAction() {
            super(conditionsTable);
            this.id = "create";
            openType = WindowManager.OpenType.DIALOG;
        }

        @Override
        public Map<String, Object> getWindowParams() {
            Map<String, Object> params = new HashMap<>();
            // Each call builds a fresh map so the condition editor receives the current selected
            // class and the next sort order at the time the action runs.
            params.put("class", selectedClass);
            params.put("postCloseTask", conditionEditorTask);
            params.put("nextSortOrder", getConditionNextOrder());
            return params;
        }

        @Override
        public void actionPerform(Component component) {
            // With dependent appointments the confirmation comes first, and OK runs the standard
            // create; without them, a missing entity class stops the action with a warning.
            if (hasDependentAppointments && !wasDependencyWarningShown) {
                showOptionDialog(
                        getMessage("appDialogTitle"),
                        getMessage("appDialogMessage"),
                        Frame.MessageType.CONFIRMATION,
                        new DialogAction[]{
                                new DialogAction(DialogAction.Type.OK) {
                                    @Override
                                    public void actionPerform(Component component) {
                                        wasDependencyWarningShown = true;
                                        // Calling the superclass through the outer action name
                                        // runs the standard create from inside the anonymous
                                        // dialog action.
                                        ConditionCreateAction.super.actionPerform(component);
                                    }
                                },
                                new DialogAction(DialogAction.Type.CANCEL) {
                                    @Override
                                    public void actionPerform(Component component) {
                                    }
                                }
                        }
                );
            } else if (selectedClass == null) {
                showNotification(
                        getMessage("noEntitySelectedMessage"),
                                Frame.NotificationType.WARNING
                );
            } else {
                super.actionPerform(component);
            }
        }
    }

    protected class ConditionEditAction extends EditAction {
        public ConditionEditAction() {
            super(conditionsTable);
            this.id = "edit";
            openType = WindowManager.OpenType.DIALOG;
        }

        public Map<String, Object> getWindowParams() {
            Map<String, Object> params = new HashMap<>();
            // The same parameters as for create are passed, so the condition editor sees the
            // current class and the next free sort order when editing too.
            params.put("class", selectedClass);
            params.put("postCloseTask", conditionEditorTask);
            params.put("nextSortOrder", getConditionNextOrder());
            return params;
        }

        @Override
        public void actionPerform(Component component) {
            // Editing asks the same dependency question as create, but has no check for a missing
            // entity class.
            if (hasDependentAppointments && !wasDependencyWarningShown) {
                showOptionDialog(
                        getMessage("appDialogTitle"),
                        getMessage("appDialogMessage"),
                        Frame.MessageType.CONFIRMATION,
                        new DialogAction[]{
                                new DialogAction(DialogAction.Type.OK) {
                                    @Override
                                    public void actionPerform(Component component) {
                                        wasDependencyWarningShown = true;
                                        ConditionEditAction.super.actionPerform(component);
                                    }
                                },
                                new DialogAction(DialogAction.Type.CANCEL) {
                                    @Override
                                    public void actionPerform(Component component) {
                                    }
                                }
                        }
                );
            } else {
                super.actionPerform(component);
            }
        }
    }

    protected class ConditionRemoveAction extends RemoveAction {
        public ConditionRemoveAction() {
            super(conditionsTable);
            this.id = "remove";
        }

        @Override
        public void actionPerform(Component component) {
            // Removing asks the same dependency question; after OK or when no warning is needed,
            // the standard remove action runs.
            if (hasDependentAppointments && !wasDependencyWarningShown) {
                showOptionDialog(
                        getMessage("appDialogTitle"),
                        getMessage("appDialogMessage"),
                        Frame.MessageType.CONFIRMATION,
                        new DialogAction[]{
                                new DialogAction(DialogAction.Type.OK) {
                                    @Override
                                    public void actionPerform(Component component) {
                                        wasDependencyWarningShown = true;
                                        ConditionRemoveAction.super.actionPerform(component);
                                    }
                                },
                                new DialogAction(DialogAction.Type.CANCEL) {
                                    @Override
                                    public void actionPerform(Component component) {
                                    }
                                }
                        }
                );
            } else {
                super.actionPerform(component);
            }
        }
    }
}
