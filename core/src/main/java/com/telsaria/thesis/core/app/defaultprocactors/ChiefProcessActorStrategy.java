/*
 * Resolves a default process actor to a chief of the current user's department. It takes the first
 * employee by name, other than the current user, whose active user holds a chief role and, when
 * the process role has a security role, that role as well. If no one in the department qualifies,
 * the search climbs parent departments recursively until none is left. When the current user is
 * already a SubdivisionChief or DepartmentChief, only DepartmentChief holders qualify.
 */
package com.telsaria.thesis.core.app.defaultprocactors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.OrgStructureWorker;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.defaultactor.TsDefaultProcActor;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(ChiefProcessActorStrategy.NAME)
public class ChiefProcessActorStrategy implements DefaultProcessActorAssignmentStrategy {
    public static final String NAME = "ts_ChiefProcessActorStrategy";
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected DataService dataService;
    @Inject
    protected OrgStructureWorker orgStructureWorker;
    @Inject
    protected Messages messages;

    /**
     * userRoles is joined twice so that one joined row can match a chief role and the other the
     * process-actor role. This lets a user qualify by holding two different roles. With a single
     * join, one role row would have to satisfy both conditions at once.
     */
    protected static final String SELECT_DEPARTMENT_CHIEF = "select e from df$Employee e " +
            "join e.user.userRoles ur " +
            "join e.user.userRoles ur1 " +
            "where e.id <> :currentUserEmployeeId " +
            "and e.department.id = :departmentId " +
            "and e.user.active = true " +
            "and ur.role.name in :roles ";
    /**
     * Appended only when a process-actor role name is known, so actors without a security role
     * filter on chief roles alone.
     */
    protected static final String WITH_ROLE = "and ur1.role.name = :processActorRoleName ";
    protected static final String ORDER_BY_NAME = "order by e.name";
    protected static final String CURRENT_USER_EMPLOYEE_ID = "currentUserEmployeeId";
    protected static final String DEPARTMENT_ID = "departmentId";
    protected static final String PROCESS_ACTOR_ROLE_NAME = "processActorRoleName";
    protected static final String ROLES = "roles";
    /**
     * Named view passed to the load; getUser reads the user of the loaded employee.
     */
    protected static final String EMPLOYEE_VIEW = "employee.with.user";

    @Override
    public String getId() {
        return NAME;
    }

    @Override
    public User getUser(TsDefaultProcActor defaultProcessActor, Card card) {
        Preconditions.checkNotNull(defaultProcessActor);
        Preconditions.checkNotNull(defaultProcessActor.getProcRole());
        if (defaultProcessActor.getUser() != null)
            return defaultProcessActor.getUser();

        User currentUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();

        User targetUser = null;
        // The chief search runs only when the actor's strategy id is this strategy's NAME. For any
        // other id the method returns null even when it is called directly.
        if (NAME.equals(defaultProcessActor.getStrategyId())) {
            Role role = defaultProcessActor.getProcRole().getRole();
            // An empty role name means no role filter in findDepartmentChief. The last argument is
            // true when the current user is already a chief, which narrows the search to
            // department chiefs.
            Employee employeeChief = getDepartmentChief(
                    orgStructureWorker.getDepartmentByUser(currentUser),
                    orgStructureWorker.getEmployeeByUser(currentUser),
                    role != null ? role.getName() : "",
                    userSessionTools.isCurrentUserInAnyRole(new String[]{"SubdivisionChief", "DepartmentChief"})
            );
            if (employeeChief != null)
                targetUser = employeeChief.getUser();
        }

        return targetUser;
    }

    @Nullable
    protected Employee getDepartmentChief(Department department, Employee currentUserEmployee, String processActorRoleName, boolean seekOnlyDepartmentChief) {
        // A null department ends the recursion above the root department. It also covers a current
        // user with no department or employee, in which case the result is null.
        if (department == null || currentUserEmployee == null) {
            return null;
        }
        Employee chief = findDepartmentChief(department, currentUserEmployee, processActorRoleName, seekOnlyDepartmentChief);
        if (chief == null) {
            // For example, if Sales has no qualifying chief, its parent Commerce is queried next.
            // If Commerce has no parent, the next call gets null and returns null.
            chief = getDepartmentChief(department.getParentDepartment(), currentUserEmployee, processActorRoleName, seekOnlyDepartmentChief);
        }
        return chief;
    }

    protected Employee findDepartmentChief(Department department, Employee currentUserEmployee, String processActorRoleName, boolean seekOnlyDepartmentChief) {
        LoadContext<Employee> loadContext = new LoadContext<>(Employee.class);
        // Strings.isNullOrEmpty treats both null and the empty string passed by getUser as no
        // role.
        boolean isRoleSpecified = !Strings.isNullOrEmpty(processActorRoleName);
        StringBuilder query = new StringBuilder(SELECT_DEPARTMENT_CHIEF);
        if (isRoleSpecified) {
            query.append(WITH_ROLE);
        }
        query.append(ORDER_BY_NAME);
        loadContext.setQueryString(query.toString())
                .setParameter(CURRENT_USER_EMPLOYEE_ID, currentUserEmployee.getId())
                .setParameter(DEPARTMENT_ID, department.getId());
        // The parameter is set only when the WITH_ROLE clause was appended; the query has no
        // placeholder for it otherwise.
        if (isRoleSpecified) {
            loadContext.getQuery().setParameter(PROCESS_ACTOR_ROLE_NAME, processActorRoleName);
        }
        // For example, when seekOnlyDepartmentChief is true the list becomes just DepartmentChief.
        // A subdivision chief is then routed to a department chief, possibly in a parent
        // department.
        List roles = Lists.newArrayList("SubdivisionChief", "DepartmentChief");
        if (seekOnlyDepartmentChief) {
            roles.remove("SubdivisionChief");
        }
        // A limit of one combined with ORDER_BY_NAME picks the alphabetically first candidate. It
        // also hides duplicate rows produced by the two role joins.
        loadContext.getQuery().setParameter(ROLES, roles).setMaxResults(1);
        loadContext.setView(EMPLOYEE_VIEW);
        // A null result here makes getDepartmentChief move on to the parent department.
        return dataService.load(loadContext);
    }

    @Override
    public String getCaption() {
        return messages.getMessage(ChiefProcessActorStrategy.class, "AssignToChief");

    }
}
