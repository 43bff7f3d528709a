/*
 * Answers organisation-structure questions by querying employees, departments, position relations
 * and task roles through the persistence layer. Most methods open their own transaction, run one
 * or two queries and end the transaction in a finally block. Several of them log any exception and
 * return an empty list instead of failing. isExecutorBelongsDepartment also reads the current user
 * session. sendWelcomeEmail builds its message from a Groovy script and hands it to the emailer.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.EmailerAPI;
import com.telsaria.cuba.core.global.EmailInfoBuilder;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.utils.GetTx;
import com.telsaria.thesis.utils.NewTx;

import groovy.lang.Binding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(OrgStructureWorker.NAME)
public class OrgStructureWorkerBean implements OrgStructureWorker {

    private final Log log = LogFactory.getLog(OrgStructureWorkerBean.class);

    @Inject
    protected Persistence persistence;

    @Inject
    protected Resources resources;

    @Inject
    protected Scripting scripting;

    @Inject
    protected EmailerAPI emailer;

    /**
     * Used only to read the "departmentIds" session attribute in isExecutorBelongsDepartment.
     */
    @Inject
    protected UserSessionSource userSessionSource;

    @Override
    public Organization getOrganizationByUser(User user) {
        // A null user short-circuits to null before any query runs.
        if (user == null) return null;
        return GetTx.load(
                "select e.department.organization " +
                "from df$Employee e " +
                "   where e.user.id = ?1",
                user
        );
    }

    @Override
    public Department getDepartmentByUser(User user) {
        if (user == null) return null;
        // The join fetch loads the department's organization together with it, so callers can read
        // it without another query.
        return GetTx.load(
                "select d from df$Employee e, df$Department d join fetch d.organization " +
                "   where e.user.id = ?1 " +
                "   and e.department = d",
                user
        );
    }

    @Override
    public Employee getEmployeeByUser(User user) {
        // Both convenience overloads delegate here and differ only in the view name that controls
        // which attributes are loaded.
        return getEmployeeByUser(user, "_local");
    }

    @Override
    public Employee getEmployeeWithDepartmentByUser(User user) {
        return getEmployeeByUser(user, "withorganization");
    }

    @Override
    public Employee getEmployeeByUser(@CheckForNull User user, String viewName) {
        if (user == null) return null;
        // Uses getTransaction rather than createTransaction, unlike the other methods here.
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // Only the first matching employee is returned. No ordering is given, so if a user has
            // several employee rows, which one is returned depends on the database.
            Employee employee = em.createQuery(
                    "select e from df$Employee e " +
                    "   where e.user.id = :user",
                    Employee.class)
                    .setParameter("user", user)
                    .setView(Employee.class, viewName)
                    .getFirstResult();
            tx.commit();
            return employee;
        } finally {
            tx.end();
        }
    }

    @Override
    public List<Department> getDepartmentsHierarchy(Department department) {
        Transaction tx = persistence.createTransaction();
        try {
            List<Department> departments = new ArrayList<>();
            // The entity is reloaded inside this transaction so that the parent references can be
            // walked. The list starts with the given department and ends at the root: for C with
            // parent B and B with parent A, the result is [C, B, A].
            department = persistence.getEntityManager().reload(department);
            while(department != null) {
                departments.add(department);
                department = department.getParentDepartment();
            }
            tx.commit();
            return departments;
        } catch (Exception ex) {
            log.error(ExceptionUtils.getStackTrace(ex));
            return Collections.emptyList();
        } finally {
            tx.end();
        }
    }

    @Override
    public boolean isExecutorBelongsDepartment(@Nonnull Task task) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // Only users holding the role with code '20-Executor' on this task count as executors.
            List<UUID> executorsIds = em.createQuery(
                    "select r.user.id from tm$Task t join t.roles r " +
                    "   where t.id = :taskId " +
                    "   and r.code = '20-Executor'", UUID.class)
                    .setParameter("taskId", task.getId())
                    .getResultList();

            // The department query is skipped when there are no executors, which avoids an empty
            // IN list and makes the result false.
            List<UUID> executorsDepartmentIds = executorsIds.isEmpty() ? Collections.emptyList() :
                    em.createQuery(
                            "select d.id from df$Department d, df$EmployeeDepartmentPositionRelation edr " +
                            "   where edr.department.id = d.id " +
                            "   and edr.employee.user.id in :userIds " +
                            "   and edr.deleteTs is null", UUID.class)
                            .setParameter("userIds", executorsIds)
                            .getResultList();

            // Departments of the calling user come from the session, not the database. A missing
            // attribute is treated as no departments, so the method then returns false.
            List<UUID> departmentIds = (List<UUID>)userSessionSource.getUserSession().getAttribute("departmentIds");
            if (departmentIds == null)
                departmentIds = Collections.emptyList();

            tx.commit();
            // True when the two sets share at least one id: session [D1, D2] and executor
            // departments [D2, D3] give true. Unlike the list methods, exceptions here are not
            // caught and propagate to the caller.
            return !Collections.disjoint(departmentIds, executorsDepartmentIds);
        } finally {
            tx.end();
        }
    }

    @Override
    public List<UUID> getUserDepartmentIds(@Nonnull User user) {
        return NewTx.loadList(
                "select distinct dm.departmentId from df$DepartmentMembership dm " +
                "   where dm.userId = ?1",
                user.getId()
        );
    }

    @Override
    public List<UUID> getUserDirectRelatedDepartmentIds(@Nonnull User user) {
        // Only relations whose deleteTs is null count. Departments are loaded as entities and then
        // reduced to their ids.
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            List<Department> departments = em.createQuery(
                    "select distinct d from df$Department d " +
                    "   where d.id in (select r.department.id from df$EmployeeDepartmentPositionRelation r " +
                    "       where r.employee.id in (select e.id from df$Employee e " +
                    "           where e.user.id = :userId) " +
                    "       and r.deleteTs is null)",
                    Department.class)
                    .setParameter("userId", user.getId())
                    .getResultList();

            List<UUID> ids = new ArrayList<>(departments.size());
            for (Department d : departments) {
                ids.add(d.getId());
            }
            return ids;
        } catch (Exception ex) {
            log.error(ExceptionUtils.getStackTrace(ex));
            return Collections.emptyList();
        } finally {
            tx.end();
        }
    }

    @Override
    public List<UUID> getDepartmentMembersIds(List<UUID> departmentIds) {
        // An empty input returns immediately without opening a transaction; a null list throws
        // NullPointerException here.
        if (departmentIds.isEmpty()) {
            return Collections.emptyList();
        }
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // distinct collapses users who hold positions in several of the given departments into
            // one id.
            List<UUID> ids = em.createQuery(
                    "select distinct u.id from df$Employee e join e.employeeDepartmentPositionRelations edr " +
                    "join e.user u " +
                    "   where edr.department.id in :ids " +
                    "   and edr.deleteTs is null", UUID.class)
                    .setParameter("ids", departmentIds)
                    .getResultList();
            tx.commit();
            return ids;
        } catch (Exception ex) {
            log.error(ExceptionUtils.getStackTrace(ex));
            return Collections.emptyList();
        } finally {
            tx.end();
        }
    }

    @Override
    public List<UUID> getDepartmentMembersIds(@Nonnull User user) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // The subquery collects every department where the user has an active relation. The
            // outer query returns all users active in any of those departments, including the user
            // themself. If the user has no active relation, the result is empty.
            List<UUID> ids = em.createQuery(
                    "select distinct u.id from df$Employee e join e.employeeDepartmentPositionRelations edr " +
                    "join e.user u " +
                    "   where edr.department.id in (select edr2.department.id from df$Employee em " +
                    "join em.employeeDepartmentPositionRelations edr2 " +
                    "        where em.user.id = :userId and edr2.deleteTs is null) " +
                    "   and edr.deleteTs is null", UUID.class)
                    .setParameter("userId", user.getId())
                    .getResultList();
            tx.commit();
            return ids;
        } catch (Exception ex) {
            log.error(ExceptionUtils.getStackTrace(ex));
            return Collections.emptyList();
        } finally {
            tx.end();
        }
    }

    @Override
    public boolean sendWelcomeEmail(User user, String temporaryPassword, boolean useActiveDirectory) {
        // A null active flag passes this check, because isFalse only matches an explicit false. A
        // null user throws NullPointerException here.
        if (StringUtils.isBlank(user.getEmail()) || BooleanUtils.isFalse(user.getActive())) {
            log.warn(String.format("User is not active or email is blank. Welcome email for user %s not sent.", user));
            return false;
        }

        Map<String, Object> bindingParams = new HashMap<>();
        bindingParams.put("user", user);
        bindingParams.put("temporaryPassword", temporaryPassword);
        bindingParams.put("useActiveDirectory", useActiveDirectory);
        // These three names are the variables the script can read.
        Binding binding = new Binding(bindingParams);

        // A missing script resource becomes an empty script through defaultString. The script is
        // expected to return a map holding "subject" and "body".
        @SuppressWarnings("unchecked")
        Map<String, String> scriptResults = (Map<String, String>) scripting.evaluateGroovy(
                StringUtils.defaultString(resources.getResourceAsString("scripts/NotifyCreatedUser.groovy")),
                binding);
        if (scriptResults == null) {
            log.warn(String.format("Welcome email template gave no result. Welcome email for user %s not sent.", user));
            return false;
        }
        // Missing keys give null subject or body, which are still passed to the email builder.
        String subject = scriptResults.get("subject");
        String body = scriptResults.get("body");
        try {
            // Sending is asynchronous, so true means the email was handed to the emailer, not that
            // it was delivered.
            emailer.sendEmailAsync(EmailInfoBuilder.create(user.getEmail(), subject, body).build());
            return true;
        } catch (Exception e) {
            log.error("Error sending email to user " + user, e);
            return false;
        }
    }
}
