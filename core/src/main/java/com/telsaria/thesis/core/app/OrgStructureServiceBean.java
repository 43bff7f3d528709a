/*
 * Exposes the organisation-structure lookups as the Spring service "thesis_OrgStructureService".
 * Every method passes its arguments unchanged to the injected worker and returns the worker's
 * result. All querying, transaction handling and null checks therefore happen in the worker, and
 * this class adds no state or logic of its own.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.Task;

import java.util.List;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_OrgStructureService")
public class OrgStructureServiceBean implements OrgStructureService {
    /**
     * The single collaborator; any change in lookup behaviour belongs in the worker
     * implementation, not here.
     */
    @Inject
    protected OrgStructureWorker orgStructureWorker;

    @Override
    public Organization getOrganizationByUser(User user) {
        return orgStructureWorker.getOrganizationByUser(user);
    }

    @Override
    public Department getDepartmentByUser(User user) {
        return orgStructureWorker.getDepartmentByUser(user);
    }

    @Override
    public Employee getEmployeeByUser(User user) {
        return orgStructureWorker.getEmployeeByUser(user);
    }

    /**
     * The worker returns null for a null user instead of throwing, so callers of this overload
     * must handle a null result.
     */
    @Nullable
    @Override
    public Employee getEmployeeByUser(@CheckForNull User user, String viewName) {
        return orgStructureWorker.getEmployeeByUser(user, viewName);
    }

    @Override
    public Employee getEmployeeWithDepartmentByUser(User user) {
        return orgStructureWorker.getEmployeeWithDepartmentByUser(user);
    }

    @Override
    public List<Department> getDepartmentsHierarchy(Department department) {
        return orgStructureWorker.getDepartmentsHierarchy(department);
    }

    /**
     * The worker compares the task's executors' departments with the "departmentIds" attribute of
     * the current user session, so the answer depends on who calls.
     */
    @Override
    public boolean isExecutorBelongsDepartment(@Nonnull Task task) {
        return orgStructureWorker.isExecutorBelongsDepartment(task);
    }

    @Override
    public List<UUID> getUserDepartmentIds(@Nonnull User user) {
        return orgStructureWorker.getUserDepartmentIds(user);
    }

    @Override
    public List<UUID> getUserDirectRelatedDepartmentIds(@Nonnull User user) {
        return orgStructureWorker.getUserDirectRelatedDepartmentIds(user);
    }

    @Override
    public List<UUID> getDepartmentMembersIds(List<UUID> departmentIds) {
        return orgStructureWorker.getDepartmentMembersIds(departmentIds);
    }

    @Override
    public List<UUID> getDepartmentMembersIds(@Nonnull User user) {
        return orgStructureWorker.getDepartmentMembersIds(user);
    }

    /**
     * Returns false rather than throwing when the email is not sent; the reasons are logged by the
     * worker.
     */
    @Override
    public boolean sendWelcomeEmail(User user, String temporaryPassword, boolean useActiveDirectory) {
        return orgStructureWorker.sendWelcomeEmail(user, temporaryPassword, useActiveDirectory);
    }
}
