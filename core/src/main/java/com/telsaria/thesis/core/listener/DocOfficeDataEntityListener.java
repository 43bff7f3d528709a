/*
 * Insert goes through the update method, which uses the entity's dirty fields to pick which of two
 * revoke-and-grant pairs to run: one for sender and one for employee executor. For each pair it
 * reads the stored previous value with a query, revokes that employee's user permit, and then
 * grants a permit to the current value's user. Previous values and fallback user lookups use the
 * entity manager from Persistence, not the one passed to the listener.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.PersistenceTools;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.CardSecurityAPI;
import com.telsaria.thesis.core.entity.CardAclCodes;
import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.global.TsPersistenceHelper;

import java.util.Set;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Keeps permit code 8 for the sender and code 9 for the employee executor on the document whenever
 * those fields change, skipping template documents.
 */
@Component("thesis_DocOfficeDataEntityListener")
public class DocOfficeDataEntityListener implements BeforeUpdateEntityListener<DocOfficeData>, BeforeInsertEntityListener<DocOfficeData> {

    @Inject
    protected PersistenceTools persistenceTools;

    @Inject
    protected Persistence persistence;

    @Inject
    protected CardSecurityAPI cardSecurityAPI;

    @Override
    public void onBeforeUpdate(DocOfficeData entity, EntityManager em) {
        // A sender or executor that was not changed leaves its permits untouched.
        Set<String> fields = persistenceTools.getDirtyFields(entity);

        // Requires doc to be set; a null document throws here.
        if (!entity.getDoc().isTemplateInstance()) {
            if (fields.contains("sender")) {
                // Before the first insert no row is stored, so this returns null and the revoke
                // step does nothing.
                Employee prevSender = getPrevSender(entity);
                // The revoke runs before the grant, so when the previous and new users are the
                // same, that user ends up with the permit.
                deleteEmployeePermit(entity.getDoc(), prevSender, CardAclCodes.SENDER);

                // Senders that are not employees receive no permit, but the previous employee
                // sender still loses theirs.
                Employee sender = entity.getSender() instanceof Employee ? ((Employee) entity.getSender()) : null;
                addEmployeePermit(entity.getDoc(), sender, CardAclCodes.SENDER);
            }

            if (fields.contains("employeeExecutor")) {
                Employee prevExecutor = getPrevEmployeeExecutor(entity);
                deleteEmployeePermit(entity.getDoc(), prevExecutor, CardAclCodes.EXECUTOR);

                // The executor is already typed as Employee, so it needs no instanceof filter like
                // the sender.
                addEmployeePermit(entity.getDoc(), entity.getEmployeeExecutor(), CardAclCodes.EXECUTOR);
            }
        }
    }

    @Override
    public void onBeforeInsert(DocOfficeData entity, EntityManager em) {
        // On insert every set field is dirty, so the update logic grants the initial permits.
        onBeforeUpdate(entity, em);
    }

    /**
     * A null employee, or one whose user cannot be found, gets no permit.
     */
    protected void addEmployeePermit(Doc entity, Employee value, int code) {
        if (value != null) {
            User user = getUserFromEmployee(value);
            if (user != null) {
                cardSecurityAPI.permitUser(null, entity, user, code);
            }
        }
    }

    /**
     * Mirrors addEmployeePermit with the same null and missing-user checks, but revokes instead of
     * granting.
     */
    protected void deleteEmployeePermit(Doc entity, Employee value, int code) {
        if (value != null) {
            User user = getUserFromEmployee(value);
            if (user != null) {
                cardSecurityAPI.deletePermitsForUser(null, entity, user, code);
            }
        }
    }

    protected Employee getPrevSender(DocOfficeData entity) {
        // Reads the stored sender and returns null when it is missing or not an employee.
        Correspondent sender = persistence.getEntityManager().createQuery("select d.sender from df$DocOfficeData d" +
                "    where d.id = :docOfficeId", Correspondent.class).setParameter("docOfficeId", entity.getId()).getFirstResult();
        return sender instanceof Employee ? (Employee) sender : null;
    }

    /**
     * The stored executor is queried as an Employee directly, and null is returned when the field
     * is empty or no row exists.
     */
    protected Employee getPrevEmployeeExecutor(DocOfficeData entity) {
        return persistence.getEntityManager().createQuery("select d.employeeExecutor from df$DocOfficeData d" +
                "    where d.id = :docOfficeId", Employee.class).setParameter("docOfficeId", entity.getId()).getFirstResult();
    }

    protected User getUserFromEmployee(Employee employee) {
        // A loaded user is used directly; a user that is unloaded, or loaded but null, falls back
        // to the query on the stored link.
        if (TsPersistenceHelper.isPropertyAccessible(employee, "user") && employee.getUser() != null)
            return employee.getUser();

        return persistence.getEntityManager().createQuery("select d.user from df$Employee d" +
                "    where d.id = :cardId", User.class).setParameter("cardId", employee.getId()).getFirstResult();
    }

}
