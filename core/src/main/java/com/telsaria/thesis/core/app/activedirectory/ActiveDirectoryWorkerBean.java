/*
 * Finds the active, not-deleted system user for a login. When external authentication is switched
 * on, the AD-converted form of the login is tried before the login as typed.
 */
package com.telsaria.thesis.core.app.activedirectory;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.auth.ThesisAuthenticationHelper;
import com.telsaria.thesis.core.entity.TsUser;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component(ActiveDirectoryWorker.NAME)
public class ActiveDirectoryWorkerBean implements ActiveDirectoryWorker {

    @Inject
    protected Persistence persistence;

    @Inject
    protected ThesisAuthenticationHelper thesisAuthenticationHelper;

    @Override
    public boolean externalAuthenticationEnabled() {
        // An unset property gives false, while values such as "true", "on" or "yes" in any case
        // give true.
        return BooleanUtils.toBoolean(AppContext.getProperty("thesis.web.externalAuthentication"));
    }

    @Nullable
    @Override
    public TsUser loadUserWithLoginConversion(String login) {
        if (externalAuthenticationEnabled()) {
            String convertedLogin = thesisAuthenticationHelper.convertLoginString(login);
            // A blank conversion, or a converted login with no active user, falls through to the
            // login as typed.
            if (StringUtils.isNotBlank(convertedLogin)) {
                TsUser user = loadUser(convertedLogin);
                if (user != null) {
                    return user;
                }
            }
        }
        return loadUser(login);
    }

    @Nullable
    protected TsUser loadUser(String login) {
        // The login is compared lower-cased against loginLowerCase, so "Admin" and "admin" find
        // the same user. If several rows match, the first one returned is taken, since the query
        // sets no order.
        List<TsUser> users = persistence.callInTransaction(em ->
                em.createQuery("select u from tm$User u where u.loginLowerCase = :login"
                        + " and u.active = true and u.deleteTs is null", TsUser.class)
                        .setParameter("login", login.toLowerCase())
                        .getResultList());
        return users.isEmpty() ? null : users.get(0);
    }
}
