/*
 * Reads and writes user settings through the platform's settings bean, choosing the user from the
 * current session on each call. Because the user is resolved anew every time, a change of
 * substitution takes effect on the next call.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.global.ClientType;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.app.UserSettingServiceBean;
import com.telsaria.cuba.security.entity.User;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

/**
 * The users' settings kept for the user the client is open for: the substituted user while one is substituted,
 * else the session's user; stored as the platform's user settings.
 */
@Service(ThesisUserSettingService.NAME)
public class ThesisUserSettingServiceBean implements ThesisUserSettingService {

    @Inject
    protected UserSettingServiceBean userSettings;

    @Inject
    protected UserSessionSource userSessionSource;

    @Override
    public String loadSettingBySubstituted(String name) {
        return userSettings.load(currentOrSubstitutedUser(), null, name);
    }

    @Override
    public String loadSettingBySubstituted(ClientType clientType, String name) {
        return userSettings.load(currentOrSubstitutedUser(), clientType, name);
    }

    @Override
    public void saveSettingBySubstituted(String name, String value) {
        userSettings.save(currentOrSubstitutedUser(), null, name, value);
    }

    @Override
    public void saveSettingBySubstituted(ClientType clientType, String name, String value) {
        userSettings.save(currentOrSubstitutedUser(), clientType, name, value);
    }

    /**
     * The only member that takes the user from the caller instead of the session, so it can write
     * another user's settings.
     */
    @Override
    public void saveSetting(ClientType clientType, String name, String value, User user) {
        userSettings.save(user, clientType, name, value);
    }

    protected User currentOrSubstitutedUser() {
        // Needs a user session for the calling code. While a user is substituted, that user is
        // answered, so settings follow the substituted user rather than the one logged in.
        return userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
    }
}
