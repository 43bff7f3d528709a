/*
 * Keeps each user's departmentCode copy of a department's code current. Users are found through
 * their employees that belong to the department. Their code is cleared when the department is
 * deleted and replaced when an update changes the department's code.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.TsUser;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component("thesis_DepartmentEntityListener")
public class DepartmentEntityListener implements BeforeUpdateEntityListener<Department>, BeforeDeleteEntityListener<Department> {

    @Inject
    protected Persistence persistence;

    @Override
    public void onBeforeDelete(Department entity, EntityManager em) {
        // The join can return a user with several employees in this department more than once.
        // Each time, the user just receives the same null value.
        List<TsUser> users = em.createQuery("select u from tm$User u join u.employees em " +
                "   where em.department.id = :departmentId", TsUser.class)
                .setParameter("departmentId", entity.getId())
                .getResultList();

        for (TsUser user : users) {
            user.setDepartmentCode(null);
        }
    }

    @Override
    public void onBeforeUpdate(Department entity, EntityManager em) {
        Set<String> fields = persistence.getTools().getDirtyFields(entity);

        // Changes to other fields skip the query entirely. The new code is taken from the entity
        // as it is being saved.
        if (fields.contains("code")) {
            List<TsUser> users = em.createQuery("select u from tm$User u join u.employees em " +
                    "   where em.department.id = :departmentId", TsUser.class)
                    .setParameter("departmentId", entity.getId())
                    .getResultList();

            for (TsUser user : users) {
                user.setDepartmentCode(entity.getCode());
            }
        }
    }
}
