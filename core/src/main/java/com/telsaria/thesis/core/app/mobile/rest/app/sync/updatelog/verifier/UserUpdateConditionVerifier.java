/*
 * Reports changes that affect a user as mobile clients see it, and maps both TsUser and UserRole
 * changes back to the user. A TsUser counts when one of five watched fields changed. A UserRole
 * counts whenever its user is not deleted, and other types yield false and null.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.sync.updatelog.verifier;

import com.telsaria.cuba.core.PersistenceTools;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.thesis.core.entity.TsUser;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component("thesis_UserUpdateConditionVerifier")
public class UserUpdateConditionVerifier implements MobileClientEntityUpdateConditionVerifier {

    @Inject
    protected PersistenceTools persistenceTools;

    @Override
    public boolean isEntityUpdatedForMobileClient(Entity entity, Collection<String> dirtyFields) {
        if (entity instanceof TsUser) {
            List<String> properties = Arrays.asList(
                    "name",
                    "position",
                    "organization",
                    "deleteTs",
                    "active"
            );
            return CollectionUtils.containsAny(dirtyFields, properties);
        }

        if (entity instanceof UserRole) {
            // Dirty fields are not consulted for roles: any role change counts unless the owning
            // user is deleted.
            return !((UserRole) entity).getUser().isDeleted();
        }

        return false;
    }

    @Override
    public Entity getEntityForUpdate(Entity entity) {
        if (entity instanceof TsUser) {
            return entity;
        } else if (entity instanceof UserRole) {
            // A role change is recorded against its user, so the client refreshes the user record.
            return ((UserRole) entity).getUser();
        }

        return null;
    }
}
