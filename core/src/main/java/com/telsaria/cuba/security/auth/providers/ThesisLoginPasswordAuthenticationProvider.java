/*
 * Extends the login/password provider so that, when Active Directory external authentication is
 * enabled, the user is first looked up by the login that the Thesis authentication helper
 * converts. If the converted login is blank or matches no user, the lookup falls back to the login
 * exactly as entered, so users stored under either form are found. The two collaborators are
 * field-injected, while persistence and messages arrive through the constructor.
 */
package com.telsaria.cuba.security.auth.providers;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.security.auth.ThesisAuthenticationHelper;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.thesis.core.app.activedirectory.ActiveDirectoryWorker;

import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class ThesisLoginPasswordAuthenticationProvider extends LoginPasswordAuthenticationProvider {

    @Inject
    protected ActiveDirectoryWorker activeDirectoryWorker;

    @Inject
    protected ThesisAuthenticationHelper thesisAuthenticationHelper;

    @Inject
    public ThesisLoginPasswordAuthenticationProvider(Persistence persistence, Messages messages) {
        super(persistence, messages);
    }

    @Nullable
    @Override
    protected User loadUser(String login, Map<String, Object> params) throws LoginException {
        if (activeDirectoryWorker.externalAuthenticationEnabled()) {
            String convertedLogin = thesisAuthenticationHelper.convertLoginString(login);
            if (StringUtils.isNotBlank(convertedLogin)) {
                User user = super.loadUser(convertedLogin, params);
                if (user != null) {
                    return user;
                }
            }
        }
        return super.loadUser(login, params);
    }
}
