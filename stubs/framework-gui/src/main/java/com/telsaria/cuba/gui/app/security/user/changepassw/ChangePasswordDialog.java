/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.security.user.changepassw;

import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.core.global.PasswordEncryption;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.PasswordField;
import com.telsaria.cuba.security.app.UserManagementService;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;

import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

/**
 * The dialog that sets a new password of the user given in the "user" parameter (the session's user without
 * one): "windowCommit" checks that both fields match and stores the hash through the user management service.
 */
public class ChangePasswordDialog extends AbstractWindow {

    @Inject
    protected PasswordField confirmPasswField;

    @Inject
    protected Button closeBtn;

    @Inject
    protected UserManagementService userManagementService;

    @Inject
    protected PasswordEncryption passwordEncryption;

    @Inject
    protected ClientConfig clientConfig;

    @Inject
    protected UserSessionSource userSessionSource;

    protected UserSession userSession;

    protected User user;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        userSession = userSessionSource.getUserSession();
        user = (User) params.get("user");
        if (user == null && userSession != null) {
            user = userSession.getUser();
        }
        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                changePassword();
            }
        });
        addAction(new AbstractAction("windowClose") {
            @Override
            public void actionPerform(Component component) {
                close(CLOSE_ACTION_ID);
            }
        });
    }

    /** Stores the typed password when both fields hold the same non-empty text. */
    public void changePassword() {
        PasswordField passwField = getComponentNN("passwField");
        String passw = passwField.getValue();
        String confPassw = confirmPasswField.getValue();
        if (passw == null || passw.isEmpty() || !Objects.equals(passw, confPassw)) {
            showNotification(getMessage("passwordsDoNotMatch"), NotificationType.WARNING);
            return;
        }
        userManagementService.changeUserPassword(user.getId(), passwordEncryption.getPasswordHash(user.getId(), passw));
        close(COMMIT_ACTION_ID);
    }
}
