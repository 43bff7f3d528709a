/*
 * Lets the user pick security users in a multi-select lookup and adds an Employee for each picked
 * user who is not yet linked to an employee in the datasource. actionPerform first refreshes the
 * datasource and collects the linked users through getEmployeeUsers. It then opens the user
 * lookup, whose handler builds the new employees, copies shared properties and commits. The action
 * is enabled only while the current user may create the datasource's entity.
 */
package com.telsaria.thesis.web.ui.employee.action;

import com.google.common.collect.Sets;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.entity.Employee;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ImportUsersAction extends AbstractAction {

    protected Security security;
    protected Metadata metadata;
    protected WindowManager windowManager;
    protected WindowConfig windowConfig;
    protected CollectionDatasource<Employee, UUID> employeesDs;
    protected WindowManager.OpenType openType;

    /**
     * Services are resolved once here. openType may be null, in which case the lookup opens in
     * THIS_TAB.
     */
    public ImportUsersAction(String id, CollectionDatasource<Employee, UUID> employeesDs,
                             WindowManager.OpenType openType) {
        super(id);
        this.employeesDs = employeesDs;
        this.openType = openType;
        windowManager = App.getInstance().getWindowManager();
        security = AppBeans.get(Security.class);
        metadata = AppBeans.get(Metadata.class);
        windowConfig = AppBeans.get(WindowConfig.class);
    }

    @Override
    public boolean isEnabled() {
        // Both the base flag and the create permission on the datasource's meta class must hold.
        return super.isEnabled()
                && security.isEntityOpPermitted(employeesDs.getMetaClass(), EntityOp.CREATE);
    }

    @Override
    public void actionPerform(Component component) {
        Map<String, Object> params = new HashMap<>();
        // This snapshot is taken before the lookup opens, so the handler compares picked users
        // only against links that existed at that moment.
        final LinkedList<User> users = getEmployeeUsers();
        params.put("windowOpener", getId());
        WindowParams.MULTI_SELECT.set(params, true);

        final WindowInfo windowInfo = windowConfig.getWindowInfo("sec$User.lookup");
        windowManager.openLookup(windowInfo, new Window.Lookup.Handler() {
            @Override
            public void handleLookup(Collection items) {
                // Cancelling the lookup or picking nothing ends the handler without committing.
                if (items == null || items.isEmpty()) {
                    return;
                }

                for (Object item : items) {
                    User user = (User) item;
                    // contains relies on User equality, so a user already linked to an employee is
                    // skipped.
                    if (!users.contains(user)) {
                        Employee employee = metadata.create(Employee.class);
                        employee.setUser(user);
                        for (String propertyName : getCommonProperties()) {
                            Object userPropertyValue = user.getValue(propertyName);
                            Object employeePropertyValue = employee.getValue(propertyName);
                            // position is never copied, and any other property is set only when
                            // its value differs from the employee's default.
                            if (!ObjectUtils.equals(employeePropertyValue, userPropertyValue) &&
                                    !Objects.equals("position", propertyName)) {
                                employee.setValue(propertyName, userPropertyValue);
                            }
                            // name is set after the copy above, falling back to the login when the
                            // user's name is blank; e.g. name "  " and login "jdoe" give "jdoe".
                            if (propertyName.equals("name")) {
                                employee.setValue(propertyName, StringUtils.defaultIfBlank((String) userPropertyValue, user.getLogin()));
                            }
                        }
                        employeesDs.addItem(employee);

                    }
                }
                // A commit happens only when an employee was added; if it fails, the datasource is
                // reloaded before the exception is rethrown.
                if (employeesDs.isModified()) {
                    try {
                        employeesDs.commit();
                    } catch (Exception e) {
                        employeesDs.refresh();
                        throw e;
                    }
                }
            }
        }, openType == null ? WindowManager.OpenType.THIS_TAB : openType, params);
    }

    @Override
    public String getCaption() {
        return "";
    }

    /**
     * A new set is built on each call, and it includes position even though the handler skips it.
     */
    protected Set<String> getCommonProperties() {
        return Sets.newHashSet(
                "name", "firstName", "middleName", "lastName", "position", "email"
        );
    }

    protected LinkedList<User> getEmployeeUsers() {
        // The refresh makes the collected users reflect the stored employees rather than stale
        // items; employees without a user are ignored.
        employeesDs.refresh();
        LinkedList<User> users = new LinkedList<>();
        for (Employee employee : employeesDs.getItems()) {
            if (employee == null || employee.getUser() == null) {
                continue;
            }
            users.add(employee.getUser());
        }

        return users;
    }
}
