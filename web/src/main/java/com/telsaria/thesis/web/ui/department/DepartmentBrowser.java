/*
 * Drives an organisation screen that pairs a department tree for the chosen organization with a
 * grouped employee table and a lazily initialised correspondence history tab. init wires
 * department create, edit and remove actions, employee create and remove actions and an add popup,
 * and ready picks the starting organization. Departments can be removed only when no loaded
 * department names them as parent and the employee table is empty. Employees are tied to
 * departments through EmployeeDepartmentPositionRelation rows. Adding or removing employees
 * therefore rewrites those relations and the employee's own department and position instead of
 * deleting employees.
 */
package com.telsaria.thesis.web.ui.department;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.DevelopmentException;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.ScreenBuilders;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.GroupTable;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.TreeTable;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.ItemTrackingAction;
import com.telsaria.cuba.gui.components.actions.RefreshAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.gui.screen.MapScreenOptions;
import com.telsaria.cuba.gui.screen.OpenMode;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.OrgStructureService;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.EmployeeDepartmentPositionRelation;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.telsaria.thesis.web.ui.correspondencehistory.CorrespondenceHistoryFrame;
import com.telsaria.thesis.web.util.ThesisWindowsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;

public class DepartmentBrowser extends AbstractLookup {

    @Inject
    protected ComponentsFactory componentsFactory;

    @Inject
    protected GroupTable<Employee> employeesTable;

    @Inject
    protected TreeTable<Department> departmentsTable;

    @Inject
    protected CollectionDatasource<Department, UUID> departmentsDs;

    @Inject
    protected CollectionDatasource<Organization, UUID> organizationsDs;

    @Inject
    protected TabSheet tabsheet;

    @Inject
    protected GridLayout searchGrid;

    @Inject
    protected LookupField organization;

    @Inject
    protected TextField departmentName;

    @Inject
    protected Button departmentNameSearchButton;

    @Inject
    protected Configuration configuration;

    @Inject
    protected PopupButton add;

    @Named("employeesTable.create")
    protected CreateAction createEmployeeAction;

    /**
     * This action is built in init rather than injected and backs the 'add new' entry of the add
     * popup. Like createEmployeeAction, it receives the current department as a window parameter
     * whenever that department changes.
     */
    protected CreateAction createEmployeeActionPopup;

    @Inject
    protected OrgStructureService orgStructureService;

    @Inject
    protected Metadata metadata;

    @Inject
    protected DataSupplier dataSupplier;

    @Inject
    protected UserSession userSession;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        addOrganizationListener();
        initSearchAction();

        departmentsTable.addAction(new RefreshAction(departmentsTable));
        // Department creation opens a dialog. It is refused with an error while organizationsDs
        // has no current item, because the new department's organization is taken from that item.
        departmentsTable.addAction(new CreateAction(departmentsTable, WindowManager.OpenType.DIALOG){
            @Override
            public void actionPerform(Component component) {
                if (organizationsDs.getItem() == null) {
                    showNotification(messages.getMessage(getClass(), "OrganizationDoesNotExist"),
                            Frame.NotificationType.ERROR);
                    return;
                }
                super.actionPerform(component);
        }

            // After saving, the tree reloads and the parent of the saved department is expanded so
            // the new row is visible. A department without a parent triggers no expansion.
            @Override
            protected void afterCommit(Entity entity) {
                departmentsDs.refresh();
                Department parent = ((Department) entity).getParentDepartment();
                if (parent != null) {
                    departmentsTable.expand(parent.getId());
                }
            }

            // The department current in departmentsDs becomes the parent, so creating while
            // 'Sales' is current yields a child of 'Sales'. With no current department, the
            // parentDepartment value is null.
            @Override
            public Map<String, Object> getInitialValues() {
                Map<String, Object> params = new HashMap<>();
                params.put("parentDepartment", departmentsDs.getItem());
                ThesisScreenParameters.ORGANIZATION.set(params, organizationsDs.getItem());
                return params;
            }

            // The organization is fixed by this screen, so the editor receives it and is told to
            // hide its own organization field.
            @Override
            public Map<String, Object> getWindowParams() {
                Map<String, Object> params = new HashMap<>();
                ThesisScreenParameters.ORGANIZATION.set(params, organizationsDs.getItem());
                params.put("visibleOrganizationField", false);
                return params;
            }
        });
        departmentsTable.addAction(new EditAction(departmentsTable, WindowManager.OpenType.DIALOG) {
            // This uses the same refresh-and-expand step as creation, so a department given a new
            // parent in the editor shows up under that parent.
            @Override
            protected void afterCommit(Entity entity) {
                departmentsDs.refresh();
                Department parent = ((Department) entity).getParentDepartment();
                if (parent != null) {
                    departmentsTable.expand(parent.getId());
                }
            }

            // The editor receives both the current organization and the current department, and it
            // hides the organization field as creation does.
            public Map<String, Object> getWindowParams() {
                Map<String, Object> params = new HashMap<>();
                ThesisScreenParameters.ORGANIZATION.set(params, organizationsDs.getItem());
                ThesisScreenParameters.DEPARTMENT.set(params, departmentsDs.getItem());
                params.put("visibleOrganizationField", false);
                return params;
            }
        });

        // Opens the employee editor in the current tab, captioned from this screen's 'addNew'
        // message, for use as a popup entry.
        createEmployeeActionPopup = new CreateAction(employeesTable, WindowManager.OpenType.THIS_TAB) {
            @Override
            public String getCaption() {
                return getMessage("addNew");
            }
        };

        // Department removal goes through DepartmentRemoveAction, which checks for child
        // departments and listed employees before asking for confirmation.
        departmentsTable.addAction(new DepartmentRemoveAction(departmentsTable));

        // Each change of the current department resets the window parameters of both employee
        // create actions. A newly created employee is then prefilled with the department selected
        // in the tree.
        departmentsDs.addItemChangeListener(e -> {
            createEmployeeAction.setWindowParams(Collections.singletonMap("employeeDepartment", departmentsTable.getSingleSelected()));
            createEmployeeActionPopup.setWindowParams(Collections.singletonMap("employeeDepartment", departmentsTable.getSingleSelected()));
        });
        createEmployeeAction.setOpenType(WindowManager.OpenType.THIS_TAB);
        // This is the inner RemoveAction defined below. It unlinks employees from the current
        // department rather than deleting them.
        employeesTable.addAction(new RemoveAction());

        // The null check means the popup may be absent from the layout. When present, it gets both
        // 'add new' and 'add existing' entries and is enabled only if the user may create
        // employees.
        if (add != null) {
            add.addAction(createEmployeeActionPopup);
            add.addAction(new AddCreatedAction());
            add.setEnabled(AppBeans.get(Security.class).isEntityOpPermitted(employeesTable.getDatasource().getMetaClass(), EntityOp.CREATE));
        }

        initLazyTabs();

        initPositionColumn();
    }

    @Override
    public void ready() {
        super.ready();
        // The organization linked to the current or substituted user is preferred. Failing that,
        // the query takes the first organization ordered by name. If neither exists, the field
        // keeps no value.
        Organization defaultOrganization = orgStructureService.getOrganizationByUser(userSession.getCurrentOrSubstitutedUser());
        if (defaultOrganization == null) {
            // pick first organization
            LoadContext<Organization> ctx = new LoadContext<>(Organization.class);
            ctx.setQueryString("select o from df$Organization o order by o.name")
                    .setMaxResults(1);
            defaultOrganization = dataSupplier.load(ctx);
        }
        if (defaultOrganization != null) {
            organization.setValue(defaultOrganization);
        }
        // The null option is hidden after the value is set, so the user can switch organizations
        // but cannot clear the choice.
        organization.setNullOptionVisible(false);
    }

    protected void initSearchAction() {
        // The action is bound to the filter-apply shortcut from ClientConfig, and the null caption
        // keeps the search button text-free. Running it reloads the department tree and expands
        // every node, so found departments are visible at any depth.
        Action search = new AbstractAction("search",
                configuration.getConfig(ClientConfig.class).getFilterApplyShortcut()) {
            @Override
            public void actionPerform(Component component) {
                departmentsDs.refresh();
                departmentsTable.expandAll();
            }

            @Override
            public String getCaption() {
                return null;
            }
        };

        departmentNameSearchButton.setAction(search);
        // The action is registered on the screen as well as the button, so the shortcut is not
        // tied to the button alone.
        addAction(search);
    }

    protected void addOrganizationListener() {
        // Any change of the current organization expands the whole department tree.
        organizationsDs.addItemChangeListener(e -> departmentsTable.expandAll());
    }

    protected void initLazyTabs() {
        // The history frame is looked up, initialised and refreshed only when its tab becomes
        // selected. This happens again on every later selection of that tab, not just the first.
        tabsheet.addSelectedTabChangeListener(e -> {
            TabSheet.Tab newTab = e.getSelectedTab();
            if ("correspondenceHistoryTab".equals(newTab.getName())) {
                CorrespondenceHistoryFrame historyFrame = (CorrespondenceHistoryFrame) ThesisWindowsHelper.getFrameById(DepartmentBrowser.this, "correspondenceHistoryFrame");
                historyFrame.init();
                historyFrame.refreshDs();
            }
        });
    }

    /**
     * Inits generated position column on employees TC. It will show value for selected department.
     */
    protected void initPositionColumn() {
        // Example: an employee with relations to Sales as Manager and IT as Analyst shows
        // 'Analyst' while IT is selected. If none of the employee's relations matches the selected
        // department, or the match has no position, the label stays empty. Only employees with no
        // relations at all fall back to their own position.
        employeesTable.addGeneratedColumn("position", employee -> {
            Department selectedDepartment = departmentsTable.getSingleSelected();
            if (employee == null || selectedDepartment == null) {
                return null;
            }
            Label label = componentsFactory.createComponent("label");
            List<EmployeeDepartmentPositionRelation> relations = employee.getEmployeeDepartmentPositionRelations();
            if (CollectionUtils.isNotEmpty(relations)) {
                EmployeeDepartmentPositionRelation currentRelation = IterableUtils.find(relations, relation ->
                        selectedDepartment.equals(relation.getDepartment()));
                if (currentRelation != null && currentRelation.getPosition() != null) {
                    label.setValue(currentRelation.getPosition().getInstanceName());
                }
            } else if (employee.getPosition() != null) {
                label.setValue(employee.getPosition().getInstanceName());
            }
            return label;
        });
    }

    /**
     * Detaches each selected employee from the current department without deleting the employee. A
     * non-main relation is simply deleted. A main relation is kept but rewritten, together with
     * the employee's department. Employees with no relation to this department are skipped.
     */
    protected void removeSelected() {
        List<Entity> toCommit = new ArrayList<>();
        CollectionDatasourceImpl employeesDs = (CollectionDatasourceImpl) employeesTable.getDatasource();
        for (Object item : employeesTable.getSelected()) {
            Employee employee = (Employee) item;

            EmployeeDepartmentPositionRelation relation = loadRelation(employee);
            if (relation == null) {
                continue;
            }
            if (!relation.isMain()) {
                // The non-main relation is removed by its own call, separately from the batch
                // committed at the end.
                dataSupplier.remove(relation);
            } else {
                EmployeeDepartmentPositionRelation relationSecond = null;
                // Only a main relation without a position hands over to another relation. Example:
                // the main relation for Sales has no position and an older relation to IT as
                // Developer exists. After removal from Sales, the main relation and the employee
                // point to IT as Developer, and the IT row is deleted. Otherwise, both simply lose
                // their department.
                if (relation.getPosition() == null && (relationSecond = loadNotMainRelation(employee)) != null){
                    relation.setDepartment(relationSecond.getDepartment());
                    employee.setDepartment(relationSecond.getDepartment());
                    relation.setPosition(relationSecond.getPosition());
                    employee.setPosition(relationSecond.getPosition());
                    dataSupplier.remove(relationSecond);
                } else {
                    relation.setDepartment(null);
                    employee.setDepartment(null);
                }
                toCommit.add(employee);
                toCommit.add(relation);
            }
        }
        // Employees and main relations are saved in one commit, then the employee table reloads.
        // If only non-main relations were handled, the commit context is empty.
        dataSupplier.commit(new CommitContext(toCommit));
        employeesDs.refresh();
    }

    /**
     * Finds the employee's relation to the department current in departmentsDs, limited to one
     * row. Null means the employee has no relation there.
     */
    protected EmployeeDepartmentPositionRelation loadRelation(Employee employee) {
        LoadContext<EmployeeDepartmentPositionRelation> ctx = new LoadContext<>(EmployeeDepartmentPositionRelation.class)
                .setView("browse");
        ctx.setQueryString("select edr from df$EmployeeDepartmentPositionRelation edr " +
                "   where edr.employee.id = :employee " +
                "   and edr.department.id = :department")
                .setParameter("employee", employee)
                .setParameter("department", departmentsDs.getItem())
                .setMaxResults(1);

        List<EmployeeDepartmentPositionRelation> result = dataSupplier.loadList(ctx);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Finds the employee's oldest relation by creation time that points to no department or to a
     * department other than the current one. Returns null when none exists.
     */
    protected EmployeeDepartmentPositionRelation loadNotMainRelation(Employee employee) {
        LoadContext<EmployeeDepartmentPositionRelation> ctx = new LoadContext<>(EmployeeDepartmentPositionRelation.class)
                .setView("browse");
        ctx.setQueryString("select edr from df$EmployeeDepartmentPositionRelation edr " +
                "   where edr.employee.id = :employee " +
                "   and (edr.department is null " +
                "       or edr.department.id <> :department) order by edr.createTs ASC")
                .setParameter("employee", employee)
                .setParameter("department", departmentsDs.getItem())
                .setMaxResults(1);

        List<EmployeeDepartmentPositionRelation> result = dataSupplier.loadList(ctx);
        return result.isEmpty() ? null : result.get(0);
    }

    protected void addCreated() {
        // Adding existing employees needs a selected department. Without one, a hint is shown and
        // no lookup opens.
        final Department department = departmentsTable.getSingleSelected();
        if (department == null) {
            showNotification(getMessage("selectDepartment.msg"), Frame.NotificationType.HUMANIZED);
            return;
        }
        Map<String, Object> lookupParams = Collections.singletonMap("currentDepartment", department);
        // Opens the employee browser as a lookup dialog with the department passed as
        // 'currentDepartment'. The handler below runs once the user picks employees.
        AppBeans.get(ScreenBuilders.class).lookup(Employee.class, this)
                .withScreenId("df$Employee.browse")
                .withOpenMode(OpenMode.DIALOG)
                .withOptions(new MapScreenOptions(lookupParams))
                .withSelectHandler(items -> {
                    CollectionDatasourceImpl employeesDs = (CollectionDatasourceImpl) employeesTable.getDatasource();
                    List<Entity> toCommit = new ArrayList<>();
                    for (Object o : items) {
                        Employee employee = (Employee) o;
                        EmployeeDepartmentPositionRelation employeeDepartmentPositionRelation;
                        // An employee with no department has its main relation moved to this
                        // department. An employee already in a department gets a newly created
                        // relation instead. Example: with IT selected, picking one unassigned
                        // employee and one in Sales rewrites the first one's main relation to IT
                        // and adds a new IT relation for the second.
                        if (employee.getDepartment() == null) {
                            LoadContext<EmployeeDepartmentPositionRelation> ctx = new LoadContext<>(EmployeeDepartmentPositionRelation.class);
                            ctx.setQuery(new LoadContext.Query("select edpr from df$EmployeeDepartmentPositionRelation edpr " +
                                    "   where edpr.employee.id = :employee " +
                                    "   and edpr.main = true")
                                    .setParameter("employee", employee));
                            ctx.setView("browse");
                            employeeDepartmentPositionRelation = dataSupplier.load(ctx);
                            if (employeeDepartmentPositionRelation == null) {
                                // The exception is thrown before the commit below, so one employee
                                // lacking a main relation stops the whole selection from being
                                // saved.
                                throw new DevelopmentException("Every employee must have at least one EmployeeDepartmentPositionRelation");
                            }
                            employee.setDepartment(department);
                            toCommit.add(employee);
                        } else {
                            employeeDepartmentPositionRelation = metadata.create(EmployeeDepartmentPositionRelation.class);
                            employeeDepartmentPositionRelation.setEmployee(employee);
                        }
                        employeeDepartmentPositionRelation.setDepartment(department);
                        toCommit.add(employeeDepartmentPositionRelation);
                    }
                    // All changes from one lookup selection are committed together, then the
                    // employee table reloads.
                    dataSupplier.commit(new CommitContext(toCommit));
                    employeesDs.refresh();
                }).show();
    }

    /**
     * Popup entry for linking existing employees. It reads the employee meta class once at
     * construction and is enabled only while creating employees is permitted.
     */
    protected class AddCreatedAction extends AbstractAction {

        protected MetaClass metaClass;

        protected AddCreatedAction() {
            super("addCreated");
            metaClass = employeesTable.getDatasource().getMetaClass();
        }

        @Override
        public boolean isEnabled() {
            return super.isEnabled()
                    && AppBeans.get(Security.class).isEntityOpPermitted(metaClass, EntityOp.CREATE);
        }

        @Override
        public String getCaption() {
            return getMessage("addCreated");
        }

        @Override
        public void actionPerform(Component component) {
            addCreated();
        }
    }

    /**
     * Removes departments from the tree after two guards and a confirmation dialog. It is enabled
     * only while deleting departments is permitted.
     */
    protected class DepartmentRemoveAction extends ItemTrackingAction {

        protected MetaClass metaClass;

        public DepartmentRemoveAction(ListComponent target) {
            super(target, "remove");
            metaClass = departmentsTable.getDatasource().getMetaClass();
            ClientConfig config = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);
            setShortcut(config.getTableRemoveShortcut());
        }

        @Override
        public boolean isEnabled() {
            return super.isEnabled()
                    && AppBeans.get(Security.class)
                    .isEntityOpPermitted(metaClass, EntityOp.DELETE);
        }

        @Override
        public String getCaption() {
            String messagesPackage = AppConfig.getMessagesPack();
            return messages.getMessage(messagesPackage, "actions.Remove");
        }

        @Override
        public void actionPerform(Component component) {
            // The selection is captured now and reused by the OK handler, which removes the rows
            // that were selected when the dialog opened.
            final Set selected = departmentsTable.getSelected();
            if (selected.isEmpty()) {
                return;
            }

            // A selected department that is parent of any loaded department blocks the whole
            // removal. For example, selecting Sales while Sales/East is loaded shows a warning and
            // removes nothing.
            for (Object item : selected) {
                Department department = (Department) item;
                for (Department departmentFromDs : departmentsDs.getItems()) {
                    if (department.equals(departmentFromDs.getParentDepartment())) {
                        showNotification(getMessage("notPossibleToRemoveDepartment"),
                                Frame.NotificationType.WARNING);
                        return;
                    }
                }
            }

            // This check covers every row loaded in the employee table, not only the selected
            // ones, so any listed employee blocks removal.
            if (!employeesTable.getDatasource().getItemIds().isEmpty()) {
                showNotification(getMessage("notPossibleToRemoveDepartment"),
                        Frame.NotificationType.WARNING);
                return;
            }

            String messagesPackage = AppConfig.getMessagesPack();

            showOptionDialog(
                    messages.getMessage(messagesPackage, "dialogs.Confirmation"),
                    messages.getMessage(messagesPackage, "dialogs.Confirmation.Remove"),
                    Frame.MessageType.CONFIRMATION,
                    new Action[]{
                            new DialogAction(DialogAction.Type.OK) {
                                @Override
                                public void actionPerform(Component component) {
                                    for (Object item : selected) {
                                        departmentsDs.removeItem((Department) item);
                                    }
                                    // The refresh runs in finally, so the tree is reloaded even
                                    // when the commit throws.
                                    try {
                                        departmentsDs.commit();
                                    } finally {
                                        departmentsDs.refresh();
                                    }
                                }
                            },
                            new DialogAction(DialogAction.Type.CANCEL)
                    }
            );
        }
    }

    /**
     * Employee-table removal that confirms first and then calls removeSelected, unlinking
     * employees from the current department. It is enabled only with delete permission on
     * employees.
     */
    protected class RemoveAction extends AbstractAction {

        protected MetaClass metaClass;

        @Override
        public String getCaption() {
            return messages.getMainMessage("actions.Remove");
        }

        public RemoveAction() {
            super("remove");
            metaClass = employeesTable.getDatasource().getMetaClass();
            ClientConfig config = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);
            setShortcut(config.getTableRemoveShortcut());
        }

        @Override
        public boolean isEnabled() {
            return super.isEnabled()
                    && AppBeans.get(Security.class)
                    .isEntityOpPermitted(metaClass, EntityOp.DELETE);
        }

        @Override
        public void actionPerform(Component component) {
            // Enablement is checked again at run time, so without delete permission nothing
            // happens even when the action is invoked directly.
            if (!isEnabled()) {
                return;
            }
            Set selected = employeesTable.getSelected();
            if (selected.isEmpty()) {
                return;
            }

            String messagesPackage = AppConfig.getMessagesPack();

            frame.showOptionDialog(
                    messages.getMessage(messagesPackage, "dialogs.Confirmation"),
                    messages.getMessage(messagesPackage, "dialogs.Confirmation.Remove"),
                    Frame.MessageType.CONFIRMATION,
                    new Action[]{
                            new DialogAction(DialogAction.Type.OK){
                                @Override
                                public void actionPerform(Component component) {
                                    removeSelected();
                                }
                            },
                            new DialogAction(DialogAction.Type.CANCEL)
                    }
            );
        }
    }
}
