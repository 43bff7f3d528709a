/*
 * Accepts Employee changes when any of ten listed properties is dirty, and logs the employee
 * itself. As a related-entity verifier it also names the employee's user for an UPDATE log row
 * whenever the "user" property changed.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.sync.updatelog.verifier;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.PersistenceTools;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.Employee;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component("thesis_EmployeeUpdateConditionVerifier")
public class EmployeeUpdateConditionVerifier implements MobileClientEntityUpdateConditionVerifier, MobileClientHasRelatedEntityVerifier {

    protected static final List<String> PROPERTIES = Lists.newArrayList("name", "user", "organization",
            "department", "position", "phone", "mobilePhone", "email", "mobileAvatar", "deleteTs");

    @Inject
    protected Persistence persistence;

    @Inject
    protected PersistenceTools persistenceTools;

    @Override
    public boolean isEntityUpdatedForMobileClient(Entity entity, Collection<String> dirtyFields) {
        if (entity instanceof Employee) {
            return CollectionUtils.containsAny(dirtyFields, PROPERTIES);
        }
        return false;
    }

    @Override
    public Entity getEntityForUpdate(Entity entity) {
        if (entity instanceof Employee) {
            return entity;
        }
        return null;
    }

    /**
     * Dirty fields are read again through persistenceTools rather than taken from the event's
     * list. When the in-memory user is null, the user is read with a query on df$Employee for the
     * employee's id. The result is null when that query finds nothing.
     */
    @Override
    public Entity getRelatedEntityForUpdate(Entity entity) {
        if (entity instanceof Employee && persistenceTools.getDirtyFields(entity).contains("user")) {
            Employee employee = (Employee) entity;
            User user = employee.getUser();
            if (user != null) {
                return user;
            } else {
                return persistence.getEntityManager()
                        .createQuery("select e.user from df$Employee e where e.id = :id", User.class)
                        .setParameter("id", employee.getId())
                        .getFirstResult();
            }
        }

        return null;
    }
}
