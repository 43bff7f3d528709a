/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.ClientType;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserSetting;
import org.springframework.stereotype.Service;

import javax.annotation.Nullable;
import javax.inject.Inject;
import java.util.List;

/**
 * {@link UserSettingService} over {@code sec$UserSetting}: one row per user, client type (none for a setting of
 * every client) and name, its value as text; the user is the session's user, or its substituted user for the
 * "BySubstituted" calls.
 */
@Service(UserSettingService.NAME)
public class UserSettingServiceBean implements UserSettingService {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected TimeSource timeSource;

    @Override
    public String loadSetting(String name) {
        return load(userSessionSource.getUserSession().getUser(), null, name);
    }

    @Override
    public String loadSetting(ClientType clientType, String name) {
        return load(userSessionSource.getUserSession().getUser(), clientType, name);
    }

    @Override
    public void saveSetting(String name, String value) {
        save(userSessionSource.getUserSession().getUser(), null, name, value);
    }

    @Override
    public void saveSetting(ClientType clientType, String name, String value) {
        save(userSessionSource.getUserSession().getUser(), clientType, name, value);
    }

    @Override
    public String loadSettingBySubstituted(String name) {
        return load(userSessionSource.getUserSession().getCurrentOrSubstitutedUser(), null, name);
    }

    @Override
    public void saveSettingBySubstituted(String name, String value) {
        save(userSessionSource.getUserSession().getCurrentOrSubstitutedUser(), null, name, value);
    }

    /** The user's setting of that client type (none: of every client) and name, or null. */
    @Nullable
    public String load(User user, @Nullable ClientType clientType, String name) {
        Transaction tx = persistence.createTransaction();
        try {
            List<UserSetting> settings = find(persistence.getEntityManager(), user, clientType, name);
            String value = settings.isEmpty() ? null : settings.get(0).getValue();
            tx.commit();
            return value;
        } finally {
            tx.end();
        }
    }

    /** Keeps the user's setting of that client type (none: of every client) and name. */
    public void save(User user, @Nullable ClientType clientType, String name, String value) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            List<UserSetting> settings = find(em, user, clientType, name);
            if (settings.isEmpty()) {
                UserSetting setting = metadata.create(UserSetting.class);
                setting.setCreateTs(timeSource.currentTimestamp());
                setting.setUser(em.find(User.class, user.getId()));
                setting.setClientType(clientType);
                setting.setName(name);
                setting.setValue(value);
                em.persist(setting);
            } else {
                settings.get(0).setValue(value);
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    protected List<UserSetting> find(EntityManager em, User user, @Nullable ClientType clientType, String name) {
        if (clientType == null) {
            return em.createQuery("select s from sec$UserSetting s where s.user.id = :userId and s.name = :name"
                            + " and s.clientType is null", UserSetting.class)
                    .setParameter("userId", user.getId())
                    .setParameter("name", name)
                    .getResultList();
        }
        return em.createQuery("select s from sec$UserSetting s where s.user.id = :userId and s.name = :name"
                        + " and s.clientType = :clientType", UserSetting.class)
                .setParameter("userId", user.getId())
                .setParameter("name", name)
                .setParameter("clientType", clientType.getId())
                .getResultList();
    }
}
