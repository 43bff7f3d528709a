/*
 * Reads and writes per-user UserSetting rows keyed by user, name and, optionally, client type. The
 * loaders return null for a null user and otherwise the first matching row; they open no
 * transaction of their own. saveSetting looks up a row by client type, name and user inside a
 * transaction and either updates its value or persists a new row.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.ClientType;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserSetting;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(UserSettingsWorker.NAME)
public class UserSettingsWorkerBean implements UserSettingsWorker {

    @Inject
    protected Persistence persistence;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected Metadata metadata;

    /**
     * Ignores the client type, so when rows for several clients share a name, whichever row the
     * query returns first is used.
     */
    @Override
    public UserSetting loadSetting(String name,  User user) {
        if (user == null)
            return null;

        return persistence.getEntityManager()
                .createQuery("select s from sec$UserSetting s " +
                        "   where s.user.id = ?1 " +
                        "   and s.name = ?2", UserSetting.class)
                .setParameter(1, user.getId())
                .setParameter(2, name)
                .getFirstResult();
    }

    /**
     * Binds the client type's id as the third parameter, or null when no client type is given.
     */
    @Override
    public UserSetting loadSetting(ClientType clientType, String name, User user) {
        if (user == null)
            return null;

        return persistence.getEntityManager()
                .createQuery("select s from sec$UserSetting s " +
                        "   where s.user.id = ?1 " +
                        "   and s.name = ?2" +
                        "   and s.clientType = ?3", UserSetting.class)
                    .setParameter(1, user.getId())
                    .setParameter(2, name)
                    .setParameter(3, clientType == null ? null : clientType.getId())
                    .getFirstResult();
    }

    /**
     * The lookup uses the entity manager of this same transaction, so an existing setting returned
     * by loadSetting gets its new value written on commit without a separate persist.
     */
    @Override
    public void saveSetting(ClientType clientType, String name, String value,  User user) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            UserSetting us = loadSetting(clientType, name, user);

            if (us == null) {
                us = metadata.create(UserSetting.class);

                us.setUser(user);
                us.setName(name);
                us.setClientType(clientType);
                us.setValue(value);

                em.persist(us);
            } else {
                us.setValue(value);
            }

            tx.commit();
        } finally {
            tx.end();
        }
    }
}
