/*
 * Builds an editable list of department and position rows for one employee, one row for each
 * relation passed to init, and keeps those rows in step with the relation datasource and the
 * employee entity. Each row is a vertical box with a department lookup and a position lookup. The
 * main row carries an add action and every other row carries a remove action. Department lookups
 * share exclusion state, so a department chosen in one row is hidden in the others, either through
 * per-row datasources or through a shared set given to search fields. Removed relations are
 * collected and settled just before commit, so init must run before any row action.
 */
package com.telsaria.thesis.web.ui.employee.employeedepartmentposition;

import com.telsaria.bali.util.ParamsMap;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.CaptionMode;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebHBoxLayout;
import com.telsaria.cuba.web.gui.components.WebLabel;
import com.telsaria.cuba.web.gui.components.WebVBoxLayout;
import com.telsaria.cuba.web.widgets.CubaPickerField;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.EmployeeDepartmentPositionRelation;
import com.telsaria.thesis.core.entity.Position;
import com.telsaria.thesis.gui.ThesisWebComponentsFactory;
import com.telsaria.thesis.gui.components.lookup.SearchPickerFieldAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class EmployeeDepartmentPositionListFrame extends AbstractFrame {

    /**
     * Relation datasource taken from the frame's context in init; its collection change listener
     * renumbers labels and records removed relations.
     */
    protected CollectionPropertyDatasourceImpl<EmployeeDepartmentPositionRelation, UUID> employeeDepartmentPositionDs;
    @Inject
    protected BoxLayout departmentsEmployeePanel;
    /**
     * Employee of employeeDs; department and position changes on the main relation are copied onto
     * it.
     */
    protected Employee employee;

    protected String departmentLookupWidth = "300";
    protected String positionLookupWidth = "300";
    /**
     * Number for the next row's ids and label suffix: init sets it to 1 and each added row raises
     * it by one, while updateLabelNumbers resets it to the label count plus one.
     */
    protected int countRows;
    /**
     * Labels kept in row order; updateLabelNumbers leaves the first entry unnumbered and numbers
     * the rest from 2.
     */
    protected List<WebLabel> departmentLabels;
    protected List<WebLabel> positionLabels;
    /**
     * Every department and position lookup created here, so disableLookupFields can lock them all.
     */
    protected List<LookupPickerField> fieldList;

    @Inject
    protected ThesisWebComponentsFactory componentsFactory;

    @Inject
    protected Metadata metadata;

    @Inject
    protected UserSession userSession;

    @Inject
    protected Security security;

    protected Datasource<Employee> employeeDs;
    /**
     * Options datasources of department lookups when plain lookups are used; each is registered in
     * excludeDepartmentsFromCurrentDs and dropped again when its row is removed.
     */
    protected List<CollectionDatasource> listDepartmentsDs = new ArrayList<>();
    /**
     * Becomes true once any department lookup turns out to be a search field and is never reset;
     * it switches exclusion from per-datasource exclusion to the shared excludeDepartments set.
     */
    protected boolean useSearchPickerField = false;
    /**
     * Departments already chosen in some row; it is handed to search fields as an ext param and
     * copied into the query parameters by createDepartmentDs.
     */
    protected Set<Department> excludeDepartments = new HashSet<>();
    /**
     * Relations removed from the datasource, settled by the before-commit listener.
     */
    protected Set<EmployeeDepartmentPositionRelation> deletedRelations = new HashSet<>();

    /**
     * Sets up the per-frame lists and datasources, builds one row per given relation in list
     * order, then registers the listeners; the rows must exist before the change listener, since
     * its renumbering reads the label lists.
     */
    public void init(List<EmployeeDepartmentPositionRelation> itemList) {
        countRows = 1;
        departmentLabels = new ArrayList<>();
        positionLabels = new ArrayList<>();
        employeeDepartmentPositionDs = (CollectionPropertyDatasourceImpl<EmployeeDepartmentPositionRelation, UUID>)
                getDsContext().get("employeeDepartmentPositionDs");
        employeeDs = getDsContext().getNN("employeeDs");
        employee = employeeDs.getItem();
        fieldList = new ArrayList<>();

        for (EmployeeDepartmentPositionRelation item : itemList) {
            addDepartmentEmployeeVbox(item);
        }

        // Each add or remove in the relation datasource renumbers both label lists, so numbers
        // stay consecutive after a row disappears.
        employeeDepartmentPositionDs.addCollectionChangeListener(
                e -> {
                    updateLabelNumbers(departmentLabels, "department");
                    updateLabelNumbers(positionLabels, "position");
                    if (e.getOperation() == CollectionDatasource.Operation.REMOVE) {
                        // A removal only records the relation here; what happens to it is decided
                        // at commit time.
                        deletedRelations.addAll(e.getItems());
                    }
                }
        );

        addBeforeCommitListener();
    }

    /**
     * Before commit, a removed relation that was never stored is taken out of the commit instances
     * so it is not inserted, while a stored one is added to the remove instances so it is deleted.
     */
    protected void addBeforeCommitListener() {
        getDsContext().addBeforeCommitListener(
                context -> deletedRelations.forEach(
                        deletedRelation -> {
                            if (PersistenceHelper.isNew(deletedRelation)) {
                                context.getCommitInstances().remove(deletedRelation);
                            } else {
                                context.getRemoveInstances().add(deletedRelation);
                            }
                        }
                )
        );
    }

    /**
     * Creates a department lookup for one relation. The lookup gets its own datasource, takes part
     * in the shared exclusion of chosen departments, and writes each selection back to the
     * relation.
     */
    protected LookupPickerField createDepartmentLookup(String propertyName, EmployeeDepartmentPositionRelation employeeDepartmentPositionRelation) {
        Department value = employeeDepartmentPositionRelation.getValue(propertyName);
        CollectionDatasource departmentsDs = createDepartmentDs();
        // Loading first means the query already filters out departments in excludeDepartments,
        // excluding this row's own selection as handled in loadData.
        departmentsDs.refresh();
        LookupPickerField<Department> departmentsLookup =
                (LookupPickerField) componentsFactory.createLookupFieldOverriddenBySearchField(departmentsDs.getMetaClass(), "lookupPickerField");
        // Search fields cannot use per-datasource exclusion, so they get clear and lookup actions
        // and read the shared set through their ext params instead.
        if (departmentsLookup instanceof SearchPickerFieldAdapter) {
            useSearchPickerField = true;
            departmentsLookup.addClearAction();
            departmentsLookup.addLookupAction();
            ((SearchPickerFieldAdapter) departmentsLookup).setExtParams(ParamsMap.of("excludeDepartments", excludeDepartments));
        }
        // First hides this row's value from the other rows' lists, then hides the other rows'
        // selections from this list and registers it; this datasource is not yet in the list
        // during the first call, so it is not touched.
        excludeDepartmentFromListDs(value, departmentsDs);
        excludeDepartmentsFromCurrentDs(departmentsDs);
        departmentsLookup.setOptionsDatasource(departmentsDs);
        departmentsLookup.setValue(value);
        departmentsLookup.setWidth(departmentLookupWidth);
        departmentsLookup.setCaptionProperty("nameWithOrganization");
        departmentsLookup.setCaptionMode(CaptionMode.PROPERTY);
        departmentsLookup.setEditable(isEditable());
        if (employeeDepartmentPositionRelation.isMain()) { // если этот Lookup для основной учетки сотрудника
            // Only the main row gets the plus action that adds further rows.
            AddAddresseeAction action = new AddAddresseeAction();
            action.setIcon("icons/plus-btn.png");
            action.setCaption("");
            departmentsLookup.addAction(action);
        }
        // When the selection changes, the new department is hidden from the other rows and the
        // previous one is offered to them again. For example, switching from A to B makes B
        // unavailable elsewhere and A available.
        departmentsLookup.addValueChangeListener(
                e -> {
                    Department newDeptValue = e.getValue();
                    excludeDepartmentFromListDs(newDeptValue, departmentsDs);
                    includeDepartmentForListDs(e.getPrevValue(), departmentsDs);

                    employeeDepartmentPositionRelation.setDepartment(newDeptValue);
                    if (employeeDepartmentPositionRelation.isMain()) {
                        employee.setDepartment(newDeptValue);
                    }
                }
        );
        departmentsLookup.setRequiredMessage(getMessage("departmentIsNotSpecified"));
        return departmentsLookup;
    }

    /**
     * Ignores null. In search mode it adds the department to the shared set; otherwise it excludes
     * it from every registered datasource except the one passed in.
     */
    protected void excludeDepartmentFromListDs(@Nullable Department excludeDepartment, CollectionDatasource ignoreDepartmentsDs) {
        if (excludeDepartment == null) {
            return;
        }
        if (useSearchPickerField) {
            excludeDepartments.add(excludeDepartment);
        } else {
            for (CollectionDatasource ds : listDepartmentsDs) {
                if (!ds.equals(ignoreDepartmentsDs)) {
                    ds.excludeItem(excludeDepartment);
                }
            }
        }
    }

    /**
     * In datasource mode, hides from the new datasource each department that is the current item
     * of an already registered one, then registers it; search mode skips this step and does not
     * register.
     */
    protected void excludeDepartmentsFromCurrentDs(CollectionDatasource initDepartmentsDs) {
        if (useSearchPickerField) {
            return;
        }
        for (CollectionDatasource ds : listDepartmentsDs) {
            if (ds.getItem() != null) {
                initDepartmentsDs.excludeItem(ds.getItem());
            }
        }
        listDepartmentsDs.add(initDepartmentsDs);
    }

    /**
     * Reverse of excludeDepartmentFromListDs. A null ignore argument means every registered
     * datasource gets the department back.
     */
    protected void includeDepartmentForListDs(Department includeDepartment,  CollectionDatasource ignoreDepartmentsDs) {
        if (includeDepartment == null) {
            return;
        }
        if (useSearchPickerField) {
            excludeDepartments.remove(includeDepartment);
        } else {
            for (CollectionDatasource ds : listDepartmentsDs) {
                if (!ds.equals(ignoreDepartmentsDs)) {
                    ds.includeItem(includeDepartment);
                }
            }
        }
    }

    protected CollectionDatasource createDepartmentDs() {
        // Anonymous datasource that adds the exclusion set to each load and keeps its order after
        // re-inclusion.
        CollectionDatasource departmentsDs = new CollectionDatasourceImpl() {
            @Override
            protected void loadData(Map params) {
                // Works on a copy so the caller's parameter map is not changed.
                params = new HashMap(params);
                // Copies the shared set so that removing this datasource's own item affects only
                // this query.
                Set setDepartments = new HashSet(excludeDepartments);
                if (getItem() != null) { // In case when value was cleared and select element again
                    setDepartments.remove(getItem());
                }
                params.put("excludeDepartments", setDepartments);
                super.loadData(params);
            }

            @Override
            public void includeItem(Entity item) {
                super.includeItem(item);
                // includeItem would otherwise leave the re-added department out of order, so the
                // list is sorted again.
                doSort();
            }
        };

        // Sorts in memory by department name, ascending, matching the query's order.
        CollectionDatasource.Sortable.SortInfo<MetaPropertyPath> sortInfo = new CollectionDatasource.Sortable.SortInfo();
        sortInfo.setOrder(CollectionDatasource.Sortable.Order.ASC);
        MetaPropertyPath propertyPath = metadata.getClassNN(Department.class).getPropertyPath("name");
        sortInfo.setPropertyPath(propertyPath);

        ((CollectionDatasource.Sortable) departmentsDs).sort(new CollectionDatasource.Sortable.SortInfo[]{sortInfo});

        setupDepartmentsDs(departmentsDs);

        return departmentsDs;
    }

    protected void setupDepartmentsDs(CollectionDatasource<?, ?> departmentsDs) {
        MetaClass metaClass = metadata.getSession().getClassNN(Department.class);
        // Registers the datasource under the id employeeDepartmentsDs with the employee-edit view
        // of Department.
        departmentsDs.setup(getDsContext(), getDsContext().getDataSupplier(), "employeeDepartmentsDs", metaClass, metadata.getViewRepository().getView(metaClass, "employee-edit"));
        departmentsDs.setQuery(getDepartmentsDsQuery());
    }

    /**
     * The :custom$excludeDepartments parameter is filled from the excludeDepartments entry that
     * loadData puts into the params map.
     */
    protected String getDepartmentsDsQuery() {
        return "select u from df$Department u " +
                " where u.id not in :custom$excludeDepartments order by u.name";
    }

    /**
     * Creates a position lookup for one relation. Unlike departments, positions are not excluded
     * across rows, so two rows may hold the same position.
     */
    protected LookupPickerField createPositionLookup(String propertyName, EmployeeDepartmentPositionRelation employeeDepartmentPositionRelation,
                                                     Position value) {
        // The value argument is replaced by the relation's current position, so whatever the
        // caller passes has no effect.
        value = employeeDepartmentPositionRelation.getValue(propertyName);
        MetaClass metaClass = metadata.getSession().getClass(Position.class);
        CollectionDatasource positionsDs = new CollectionDatasourceImpl();
        positionsDs.setup(getDsContext(), getDsContext().getDataSupplier(), "employeePositionsDs", metaClass,
                metadata.getViewRepository().getView(metaClass, "_minimal"));
        positionsDs.setQuery("select u from df$Position u order by u.name");
        // Each position lookup loads its own full, name-ordered list.
        positionsDs.refresh();

        LookupPickerField<Position> positionsLookup =
                (LookupPickerField) componentsFactory.createLookupFieldOverriddenBySearchField(positionsDs.getMetaClass(), "lookupPickerField");
        if (positionsLookup instanceof SearchPickerFieldAdapter) {
            ((LookupPickerField)positionsLookup).addClearAction();
        }
        positionsLookup.setOptionsDatasource(positionsDs);
        positionsLookup.setValue(value);
        positionsLookup.setWidth(positionLookupWidth);
        positionsLookup.setEditable(isEditable());
        // Writes the choice into the relation and, for the main relation, into the employee.
        positionsLookup.addValueChangeListener(
                e -> {
                    employeeDepartmentPositionRelation.setPosition(e.getValue());
                    if (employeeDepartmentPositionRelation.isMain()) {
                        employee.setPosition(e.getValue());
                    }
                }
        );
        // The lookup action opens the position browser in this tab in lookup mode. The callback
        // reloads the options so a position created there can be shown, then selects the first
        // returned item.
        positionsLookup.addAction(new PickerField.LookupAction(positionsLookup) {
            @Override
            public void actionPerform(Component component) {
                openLookup("df$Position.browse",
                        items -> {
                            positionsDs.refresh();
                            if (items != null && items.size() > 0) {
                                positionsLookup.setValue((Position) items.iterator().next());
                            }
                        },
                        WindowManager.OpenType.THIS_TAB, Collections.singletonMap("isLookup", Boolean.TRUE));
            }
        });
        return positionsLookup;
    }

    /**
     * Scans the relation datasource for a main relation and stops at the first hit; false for an
     * empty datasource.
     */
    protected boolean isHaveMainAccount() {
        for (UUID id : employeeDepartmentPositionDs.getItemIds()) {
            if (employeeDepartmentPositionDs.getItem(id).isMain()) {
                return true;
            }
        }
        return false;
    }

    protected String getDepartmentFieldId(int index) {
        return "departmentField_" + index;
    }

    protected String getPositionFieldId(int index) {
        return "positionField_" + index;
    }

    /**
     * For example, departmentField_2 yields departmentField_2Label.
     */
    protected String getFieldLabelId(String inputFieldId) {
        return inputFieldId + "Label";
    }

    /**
     * Builds one row for a relation, with a department and a position line each holding a label
     * and a lookup, and adds it to the panel. It then raises countRows.
     */
    protected void addDepartmentEmployeeVbox(EmployeeDepartmentPositionRelation edr) {
        // Department field and label
        String departmentFieldId = getDepartmentFieldId(countRows);
        String departmentLabelId = getFieldLabelId(departmentFieldId);
        // The main relation passes -1 so its label has no number; other rows show the current
        // countRows.
        final WebLabel departmentLabel = generateLabel("department", "-1px", !edr.isMain() ? countRows : -1);
        departmentLabel.setId(departmentLabelId);
        departmentLabels.add(departmentLabel);
        LookupPickerField departmentLookupPickerField = createDepartmentLookup("department", edr);
        // The id is set on the underlying widget and copied back to the wrapper, so both report
        // departmentField_N.
        CubaPickerField unwrappedDepartment = (CubaPickerField) WebComponentsHelper.unwrap(departmentLookupPickerField);
        unwrappedDepartment.setCubaId(departmentFieldId);
        departmentLookupPickerField.setId(unwrappedDepartment.getCubaId());
        fieldList.add(departmentLookupPickerField);
        WebHBoxLayout newHboxDepartment = componentsFactory.createComponent(WebHBoxLayout.class);
        newHboxDepartment.setWidth("100%");
        newHboxDepartment.add(departmentLabel);
        newHboxDepartment.add(departmentLookupPickerField);
        newHboxDepartment.expand(departmentLabel);

        // Position field and label
        String positionFieldId = getPositionFieldId(countRows);
        String positionLabelId = getFieldLabelId(positionFieldId);
        final WebLabel positionLabel = generateLabel("position", "-1px", !edr.isMain() ?  countRows : -1);
        positionLabel.setId(positionLabelId);
        positionLabels.add(positionLabel);
        LookupPickerField positionLookupPickerField = createPositionLookup("position", edr, null);
        CubaPickerField unwrappedPosition = (CubaPickerField) WebComponentsHelper.unwrap(positionLookupPickerField);
        unwrappedPosition.setCubaId(positionFieldId);
        positionLookupPickerField.setId(unwrappedPosition.getCubaId());
        fieldList.add(positionLookupPickerField);
        WebHBoxLayout newHboxPosition = componentsFactory.createComponent(WebHBoxLayout.class);
        newHboxPosition.setWidth("100%");
        newHboxPosition.add(positionLabel);
        newHboxPosition.add(positionLookupPickerField);
        newHboxPosition.expand(positionLabel);

        // If the grid holds any editable required field, each of this row's lines whose lookup is
        // not required gets the padding style name.
        Collection<Component> components = ((GridLayout) getComponent("grid")).getComponents();
        boolean haveRequired = false;
        for (Component component : components) {
            if (component instanceof Field && ((Field) component).isEditable() && ((Field) component).isRequired()) {
                haveRequired = true;
                break;
            }
        }
        if (haveRequired) {
            if (!departmentLookupPickerField.isRequired()) {
                newHboxDepartment.setStyleName("thesis-required-padding-hack");
            }
            if (!positionLookupPickerField.isRequired()) {
                newHboxPosition.setStyleName("thesis-required-padding-hack");
            }
        }

        WebVBoxLayout newVbox = componentsFactory.createComponent(WebVBoxLayout.class);
        // Only the main row gets a fixed id, so at most one box is expected to carry it.
        if (edr.isMain()) {
            newVbox.setId("departmentEmployeeMainRow");
        }
        newVbox.setSpacing(true);
        newVbox.setWidth("100%");

        // Non-main rows get a trash action that removes the whole row; it receives the row's
        // options datasource so that datasource can be unregistered.
        if (!edr.isMain()) {
            RemoveAddresseeAction action = getRemoveAddresseeAction(edr, newVbox, departmentLookupPickerField.getOptionsDatasource());
            action.setIcon("font-icon:TRASH");
            action.setCaption("");
            departmentLookupPickerField.addAction(action);
        }

        newVbox.add(newHboxDepartment);
        newVbox.add(newHboxPosition);

        departmentsEmployeePanel.add(newVbox);
        countRows++;
    }

    /**
     * Label text is the resolved message plus the row number, or the message alone when the number
     * is -1.
     */
    protected WebLabel generateLabel(String message, String width, int countRows){
        WebLabel label = componentsFactory.createComponent(WebLabel.class);
        label.setValue(getMessage(message) + (countRows == -1 ? "" : " " + countRows));
        label.setWidth(width);
        return label;
    }

    /**
     * New employees need CREATE permission and existing ones UPDATE; the row actions also check
     * this whenever they are shown or enabled.
     */
    protected boolean isEditable() {
        if (PersistenceHelper.isNew(employee)) {
            return security.isEntityOpPermitted(employeeDs.getMetaClass(), EntityOp.CREATE);
        } else {
            return security.isEntityOpPermitted(employeeDs.getMetaClass(), EntityOp.UPDATE);
        }
    }

    /**
     * Makes every lookup read-only and strips all its actions; the actions are copied first
     * because the field's own collection changes during removal.
     */
    public void disableLookupFields() {
        for (LookupPickerField field : fieldList) {
            field.setEditable(false);
            Collection<Action> actions = new ArrayList<>(field.getActions());
            for (Action action : actions) {
                field.removeAction(action);
            }
        }
    }

    /**
     * Rewrites labels from index 1 onward as message plus 2, 3 and so on, and leaves the first
     * label as it is. With three labels, the second and third become 2 and 3 and countRows ends at
     * 4; with none or one label it ends at 2.
     */
    protected void updateLabelNumbers(List<WebLabel> labels, String labelMsgKey) {
        countRows = 2;
        for (int i = 1; i < labels.size(); i++) {
            WebLabel label = labels.get(i);
            label.setValue(getMessage(labelMsgKey) + " " + countRows);
            countRows++;
        }
    }


    /**
     * Adds an empty relation for the current employee and a row for it.
     */
    public class AddAddresseeAction extends AbstractAction {
        public static final String NAME = "addAddressee";

        public AddAddresseeAction() {
            super(NAME);

            // The caption holds a message key, which getCaption resolves.
            setCaption("addAddressee");
        }

        @Override
        public void actionPerform(Component component) {
            if (employee == null) {
                return;
            }
            EmployeeDepartmentPositionRelation edr = metadata.create(EmployeeDepartmentPositionRelation.class);
            edr.setEmployee(employee);
            // The new relation becomes main only when no relation is main yet.
            if (!isHaveMainAccount()) {
                edr.setMain(true);
            }
            // The relation is added before its row is built, so the row's department lookup finds
            // it already in the datasource.
            employeeDepartmentPositionDs.addItem(edr);
            addDepartmentEmployeeVbox(edr);
        }

        @Override
        public String getCaption() {
            return getMessage(super.getCaption());
        }

        @Override
        public boolean isEnabled() {
            return super.isEnabled() && isEditable();
        }

        @Override
        public boolean isVisible() {
            return super.isVisible() && isEditable();
        }
    }

    /**
     * Removes one non-main row together with its relation and releases its department to the
     * remaining rows.
     */
    protected class RemoveAddresseeAction extends AbstractAction {

        public static final String NAME = "removeAddressee";
        protected EmployeeDepartmentPositionRelation item;
        protected WebVBoxLayout vBoxLayout;
        protected CollectionDatasource departmentDs;

        /**
         * Keeps the relation, its row box and the department options datasource so actionPerform
         * can undo all three.
         */
        public RemoveAddresseeAction(EmployeeDepartmentPositionRelation item, WebVBoxLayout vBoxLayout, CollectionDatasource departmentDs) {
            super(NAME);
            setCaption("removeAddressee");
            this.item = item;
            this.vBoxLayout = vBoxLayout;
            this.departmentDs = departmentDs;
        }

        @Override
        public void actionPerform(Component component) {
            //removing department labels from the collection on remove action
            for (Component component_ : vBoxLayout.getComponents()) {
                // Labels are taken out of the lists before the relation is removed, because
                // removeItem runs the renumbering listener, which must see only the remaining
                // labels.
                if (component_ instanceof WebLabel && component_.getId().contains("department")) {
                    departmentLabels.remove(component_);
                }
            }

            //removing position labels from the collection on remove action
            for (Component component_ : vBoxLayout.getComponents()) {
                if (component_ instanceof WebLabel && component_.getId().contains("position")) {
                    positionLabels.remove(component_);
                }
            }

            departmentsEmployeePanel.remove(vBoxLayout);
            // Removing the item also records it in deletedRelations through the change listener.
            employeeDepartmentPositionDs.removeItem(item);
            listDepartmentsDs.remove(departmentDs);
            // Once this row's datasource is unregistered, its department is made available again
            // in every remaining list, or removed from the shared set in search mode.
            includeDepartmentForListDs(item.getDepartment(), null);
        }

        @Override
        public String getCaption() {
            return getMessage(super.getCaption());
        }

        @Override public boolean isEnabled() {
            return super.isEnabled() && isEditable();
        }

        @Override public boolean isVisible() {
            return super.isVisible() && isEditable();
        }
    }

    /**
     * Builds the remove action for one row, so the action can be replaced by overriding this
     * method.
     */
    protected RemoveAddresseeAction getRemoveAddresseeAction(EmployeeDepartmentPositionRelation edr, WebVBoxLayout newVbox, CollectionDatasource departmentDs) {
        return new RemoveAddresseeAction(edr, newVbox, departmentDs);
    }
}
