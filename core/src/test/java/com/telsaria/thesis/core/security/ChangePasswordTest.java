/*
 * Creates a user in the Company group whose password hash PasswordEncryption builds from the
 * user's id and the text "first", commits it and logs in. It then checks passwords through
 * UserManagementService by their plain hashes and stores a new hash for "second". Login with
 * "second" must then succeed, and login with "first" must throw LoginException. A random login
 * suffix keeps each run's user apart from earlier ones.
 */
package com.telsaria.thesis.core.security;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PasswordEncryption;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.security.app.UserManagementService;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.entity.Group;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.thesis.core.CoreTestContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Locale;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A user made with a password hashed as the user editor stores it logs in; the change-password dialog's path
 * (the old password refused by the hash of the typed text, the new hash stored through the project's
 * user management bean) lets the user in with the new password only.
 */
class ChangePasswordTest {

    @BeforeAll
    static void start() {
        CoreTestContext.start();
    }

    @Test
    void userLogsInWithTheChangedPasswordOnly() throws LoginException {
        DataService dataService = AppBeans.get(DataService.NAME);
        PasswordEncryption passwordEncryption = AppBeans.get(PasswordEncryption.NAME);
        UserManagementService userManagementService = AppBeans.get(UserManagementService.NAME);
        AuthenticationService authenticationService = AppBeans.get(AuthenticationService.NAME);

        // The Company group, loaded with the local view, is the group the new user joins.
        LoadContext<Group> groupCtx = new LoadContext<>(Group.class).setView(View.LOCAL);
        groupCtx.setQueryString("select g from sec$Group g where g.name = :name").setParameter("name", "Company");
        Group company = dataService.load(groupCtx);

        // "pw" plus the first 8 characters of a random UUID, e.g. "pw3f2a9c1b", so repeated runs
        // never reuse a login.
        String login = "pw" + UUID.randomUUID().toString().substring(0, 8);
        User user = AppBeans.get(Metadata.class).create(User.class);
        user.setLogin(login);
        user.setLoginLowerCase(login);
        user.setName(login);
        user.setGroup(company);
        user.setActive(true);
        // The hash is built from the user's id, which Metadata.create has already assigned, and
        // the hash method used is stored next to it.
        user.setPassword(passwordEncryption.getPasswordHash(user.getId(), "first"));
        user.setPasswordEncryption(passwordEncryption.getHashMethod());
        dataService.commit(new CommitContext(user));

        assertEquals(login, authenticationService.login(
                new LoginPasswordCredentials(login, "first", Locale.ENGLISH)).getSession().getUser().getLogin());

        // checkPassword is given the plain hash of the typed text; the right text passes and
        // "second" is refused before the change.
        assertTrue(userManagementService.checkPassword(user.getId(), passwordEncryption.getPlainHash("first")));
        assertFalse(userManagementService.checkPassword(user.getId(), passwordEncryption.getPlainHash("second")));

        // The new hash is built the same way as at creation, from the user's id and the new text.
        userManagementService.changeUserPassword(user.getId(), passwordEncryption.getPasswordHash(user.getId(), "second"));

        assertTrue(userManagementService.checkPassword(user.getId(), passwordEncryption.getPlainHash("second")));
        assertEquals(login, authenticationService.login(
                new LoginPasswordCredentials(login, "second", Locale.ENGLISH)).getSession().getUser().getLogin());
        // After the change the old password is refused by login itself.
        assertThrows(LoginException.class, () -> authenticationService.login(
                new LoginPasswordCredentials(login, "first", Locale.ENGLISH)));
    }
}
