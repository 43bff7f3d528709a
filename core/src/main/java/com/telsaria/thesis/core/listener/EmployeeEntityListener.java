/*
 * Keeps an employee's linked user record in step with the employee before each insert or update,
 * and clears that user's cache entries and position before a delete. The insert logic derives the
 * organization from the department and copies shared properties onto the user. The update logic
 * reruns the insert logic, then refreshes the ACL cache through CardAclManagerAPI when the user
 * link changes or a soft-deleted employee is restored.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.Position;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.sys.CardAclManagerAPI;

import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang.ObjectUtils;
import org.springframework.stereotype.Component;

@Component("thesis_EmployeeEntityListener")
public class EmployeeEntityListener implements BeforeInsertEntityListener<Employee>, BeforeUpdateEntityListener<Employee>,
        BeforeDeleteEntityListener<Employee> {

    @Inject
    protected Persistence persistence;

    @Inject
    protected CardAclManagerAPI cardAclManagerAPI;

    @Override
    public void onBeforeInsert(Employee employee, EntityManager em) {

        // Only fields reported as dirty trigger the organization and department-code updates
        // below.
        Set<String> fields = persistence.getTools().getDirtyFields(employee);

        Organization organization = null;
        // The organization follows the department, so a dirty department set to null clears the
        // employee's organization. When department is not dirty, organization stays null here, so
        // the user's organization is left untouched further down.
        if (fields.contains("department")) {
            organization = employee.getDepartment() == null ? null : employee.getDepartment().getOrganization();
            employee.setOrganization(organization);
        }

        // The user is loaded through the entity manager so the changes below go to the found
        // record. If there is no linked user or no record is found, no syncing happens.
        TsUser user = employee.getUser() != null ?
                em.find(TsUser.class, employee.getUser().getId()) :
                null;

        if (user == null) {
            return;
        }

        if (fields.contains("department") && organization != null) {
            user.setOrganization(organization);
        }

        // The department code is also refreshed when only the user link changed, so a newly linked
        // user picks up the current department's code.
        if (fields.contains("department") || fields.contains("user")) {
            user.setDepartmentCode(employee.getDepartment() == null ? null : employee.getDepartment().getCode());
        }

        // Each shared property is copied only when the two values differ. Position is the
        // exception: the user stores the Position's name, so a Position named Manager gives the
        // user the string Manager.
        for (String propertyName : Employee.USER_COMMON_PROPERTIES) {
            Object userPropertyValue = user.getValue(propertyName);
            Object employeePropertyValue = employee.getValue(propertyName);
            if (ObjectUtils.equals(userPropertyValue, employeePropertyValue))
                continue;

            if ("position".equals(propertyName) && employeePropertyValue instanceof Position) {
                String position = ((Position) employeePropertyValue).getName();
                user.setPosition(position);
            } else {
                user.setValue(propertyName, employeePropertyValue);
            }
        }

        em.merge(user);
    }

    @Override
    public void onBeforeUpdate(Employee employee, EntityManager em) {
        // The insert-time syncing runs first on every update, before the dirty fields are read
        // again.
        onBeforeInsert(employee, em);
        Set<String> dirtyFields = persistence.getTools().getDirtyFields(employee);
        // A changed user link, or deleteTs becoming null, triggers a cache refresh. The user that
        // the query reads for this employee id is evicted, then departments are initialised for
        // the employee's current user.
        if (dirtyFields.contains("user") ||
                (dirtyFields.contains("deleteTs") && employee.getDeleteTs() == null)) {
            User user = em.createQuery("select e.user from df$Employee e where e.id =:id", User.class)
                    .setParameter("id",employee.getId())
                    .getFirstResult();
            if (user != null) {
                cardAclManagerAPI.deleteUserFromCache(user);
            }
            cardAclManagerAPI.initDepartmentsForUser(employee.getUser());
        }
    }

    @Override
    public void onBeforeDelete(Employee entity, EntityManager em) {
        // Before deletion, a linked user is evicted from the ACL cache, its position is cleared,
        // and it is merged.
        User user = entity.getUser();
        if (user != null) {
            cardAclManagerAPI.deleteUserFromCache(user);
            user.setPosition(null);
            em.merge(user);
        }
    }
}
