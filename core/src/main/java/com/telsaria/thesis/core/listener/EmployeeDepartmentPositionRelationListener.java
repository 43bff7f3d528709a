/*
 * Keeps the card ACL manager's department cache in step with employee-department links by calling
 * modifyCacheForDep(user, old department, new department). Insert passes null as the old
 * department, and delete passes null as the new one. Update passes the department still stored in
 * the database as old and the entity's current department as new.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.EmployeeDepartmentPositionRelation;
import com.telsaria.thesis.core.sys.CardAclManagerAPI;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(EmployeeDepartmentPositionRelationListener.NAME)
public class EmployeeDepartmentPositionRelationListener implements BeforeDeleteEntityListener<EmployeeDepartmentPositionRelation>,
        BeforeUpdateEntityListener<EmployeeDepartmentPositionRelation>,
        BeforeInsertEntityListener<EmployeeDepartmentPositionRelation> {

    public static final String NAME = "thesis_EmployeeDepartmentPositionRelationListener";

    @Inject
    protected CardAclManagerAPI cardAclManagerAPI;

    @Inject
    protected Persistence persistence;

    @Override
    public void onBeforeDelete(EmployeeDepartmentPositionRelation entity, EntityManager em) {
        // The link is being removed, so its department is reported as old with no new department.
        cardAclManagerAPI.modifyCacheForDep(entity.getEmployee().getUser(), entity.getDepartment(), null);
    }

    @Override
    public void onBeforeInsert(EmployeeDepartmentPositionRelation entity, EntityManager em) {
        cardAclManagerAPI.modifyCacheForDep(entity.getEmployee().getUser(), null, entity.getDepartment());
    }

    @Override
    public void onBeforeUpdate(EmployeeDepartmentPositionRelation entity, EntityManager em) {
        // The in-memory entity already holds the new department, so the previous one is read back
        // by query before the change is written.
        Department department = em.createQuery("select e.department from df$EmployeeDepartmentPositionRelation e where e.id =:id", Department.class)
                .setParameter("id", entity.getId())
                .getFirstResult();
        cardAclManagerAPI.modifyCacheForDep(entity.getEmployee().getUser(), department, entity.getDepartment());
    }
}
