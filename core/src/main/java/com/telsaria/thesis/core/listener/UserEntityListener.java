/*
 * Keeps data linked to users consistent as users are saved and deleted. On update, properties
 * shared with the linked Employee are copied from the user to the employee. Access tokens are
 * revoked when the account is deactivated or its password or login changes, and the card ACL cache
 * follows changes to the active flag. New users get two notification settings, and a deleted
 * user's tokens are revoked by login.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.PersistenceTools;
import com.telsaria.cuba.core.listener.AfterDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.UserSettingsWorker;
import com.telsaria.thesis.core.app.mobile.rest.auth.ServerTokenStore;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.sys.CardAclManagerAPI;

import java.sql.Connection;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component(UserEntityListener.NAME)
public class UserEntityListener implements BeforeUpdateEntityListener<User>,
        BeforeInsertEntityListener<User>,
        AfterDeleteEntityListener<User> {
    public static final String NAME = "thesis_UserEntityListener";

    /**
     * Default value saved for the notifyOverdueCardsByScheduler setting of each new user, written
     * as hours and minutes.
     */
    protected static final String DEFAULT_TIME_SETTINGS = "17:50";

    @Inject
    protected Persistence persistence;
    @Inject
    protected UserSettingsWorker userSettingsWorker;
    @Inject
    protected PersistenceTools persistenceTools;
    @Inject
    protected ServerTokenStore serverTokenStore;
    @Inject
    protected CardAclManagerAPI cardAclManagerAPI;

    @Override
    public void onBeforeUpdate(User user, EntityManager em) {
        // The employee is matched by its user link; a user with no employee skips property
        // synchronisation, but access token and cache handling below still apply.
        Employee employee = em.createQuery("select e from df$Employee e " +
                "   where e.user.id = ?1", Employee.class)
                .setParameter(1, user)
                .getFirstResult();

        if (employee != null) {
            // Only properties whose values differ are written. A blank user name is replaced by
            // the login, so a user with an empty name and login "operator" gives the employee the
            // name "operator".
            for (String propertyName : TsUser.EMPLOYEE_COMMON_PROPERTIES) {
                Object userPropertyValue = user.getValue(propertyName);
                Object employeePropertyValue = employee.getValue(propertyName);
                if (!ObjectUtils.equals(userPropertyValue, employeePropertyValue)) {
                    if (propertyName.equals("name")) {
                        employee.setValue(propertyName, StringUtils.defaultIfBlank((String) userPropertyValue, user.getLogin()));
                    } else {
                        employee.setValue(propertyName, userPropertyValue);
                    }
                }
            }
        }

        Set<String> dirtyFields = persistenceTools.getDirtyFields(user);
        // Because && binds tighter than ||, a changed password revokes tokens on its own, while a
        // change to active does so only when the new value is false.
        if (dirtyFields.contains("active") && BooleanUtils.isFalse(user.getActive())  //user was deactivated
                || dirtyFields.contains("password")) {
            removeAccessTokens(user.getLogin());
        } else if (dirtyFields.contains("login")) {
            removeAccessTokens(loadUserLogin(user.getId()));
        }

        // Deactivation removes the user from the card ACL cache, and reactivation initialises the
        // user's departments there.
        if (dirtyFields.contains("active")) {
            if (BooleanUtils.isFalse(user.getActive())) {
                cardAclManagerAPI.deleteUserFromCache(user);
            } else {
                cardAclManagerAPI.initDepartmentsForUser(user);
            }
        }
    }

    @Override
    public void onBeforeInsert(User entity, EntityManager em) {
        // Both settings are saved with a null first argument, and their values are passed as
        // strings: "true" and the default time.
        userSettingsWorker.saveSetting(null, "notifyUserOnceADay", Boolean.TRUE.toString(), entity);
        userSettingsWorker.saveSetting(null, "notifyOverdueCardsByScheduler", DEFAULT_TIME_SETTINGS, entity);
    }

    @Override
    public void onAfterDelete(User entity, Connection connection) {
        removeAccessTokens(entity.getLogin());
    }

    protected void removeAccessTokens(String userLogin) {
        Set<String> tokens = serverTokenStore.getAccessTokenValuesByUserLogin(userLogin);
        for (String token : tokens) {
            serverTokenStore.removeAccessToken(token);
        }
    }

    protected String loadUserLogin(UUID userId) {
        return persistence.createTransaction().execute((EntityManager em) ->
                em.createQuery("select u.login from sec$User u " +
                        "   where u.id = :userId", String.class)
                        .setParameter("userId", userId)
                        .getFirstResult());
    }
}
