/*
 * Declares organization-structure lookups for a security User. These cover the user's
 * organization, department and employee, a department hierarchy from an optional root, and the ids
 * of departments and their members. There are also a check that a task's executor belongs to a
 * department, and sending a welcome email.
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

public interface OrgStructureService {
    String NAME = "thesis_OrgStructureService";

    @Nullable
    Organization getOrganizationByUser(@CheckForNull User user);

    @Nullable
    Department getDepartmentByUser(@CheckForNull User user);

    @Nullable
    Employee getEmployeeByUser(@CheckForNull User user);

    @Nullable
    Employee getEmployeeByUser(@CheckForNull User user, String state);

    Employee getEmployeeWithDepartmentByUser(@CheckForNull User user);

    List<Department> getDepartmentsHierarchy(@Nullable Department root);

    boolean isExecutorBelongsDepartment(@Nonnull Task task);

    /**
     * Unlike the lookups above, these require a non-null user.
     */
    List<UUID> getUserDepartmentIds(@Nonnull User user);

    List<UUID> getUserDirectRelatedDepartmentIds(@Nonnull User user);

    List<UUID> getDepartmentMembersIds(List<UUID> departmentIds);

    List<UUID> getDepartmentMembersIds(@Nonnull User user);

    /**
     * The boolean result reports the sending outcome; resetPassword is passed along with the
     * login.
     */
    boolean sendWelcomeEmail(User user, String login, boolean resetPassword);
}
