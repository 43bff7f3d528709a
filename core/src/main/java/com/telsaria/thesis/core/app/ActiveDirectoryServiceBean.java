/*
 * Reads and sets the Active Directory flag on TsUser records matched by lowercased login. Both
 * public methods call loadUsers inside a transaction, which the method needs because it uses the
 * current entity manager.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.thesis.core.entity.TsUser;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.stereotype.Service;

/**
 * The "uses Active Directory" flag of the user of a login (the login compared ignoring case).
 */
@Service(ActiveDirectoryService.NAME)
public class ActiveDirectoryServiceBean implements ActiveDirectoryService {

    @Inject
    protected Persistence persistence;

    @Override
    public boolean isUseActiveDirectory(String loginName) {
        return persistence.callInTransaction(em -> {
            List<TsUser> users = loadUsers(loginName);
            // When several users match, only the first decides; a null flag counts as false, and
            // no match gives false.
            return !users.isEmpty() && BooleanUtils.isTrue(users.get(0).getUseActiveDirectory());
        });
    }

    @Override
    public void setUseActiveDirectory(String loginName) {
        persistence.runInTransaction(em -> {
            // Every matching user gets the flag; a login with no match changes nothing.
            for (TsUser user : loadUsers(loginName)) {
                user.setUseActiveDirectory(true);
            }
        });
    }

    protected List<TsUser> loadUsers(String loginName) {
        // A null login throws a NullPointerException at toLowerCase.
        return persistence.getEntityManager().createQuery("select u from tm$User u where u.loginLowerCase = :login",
                TsUser.class)
                .setParameter("login", loginName.toLowerCase())
                .getResultList();
    }
}
