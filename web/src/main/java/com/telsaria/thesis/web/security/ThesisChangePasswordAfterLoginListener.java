package com.telsaria.thesis.web.security;

import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.Connection;
import com.telsaria.cuba.web.security.ExternalUserCredentials;
import com.telsaria.cuba.web.security.events.AppLoggedInEvent;
import com.telsaria.cuba.web.security.listeners.ChangePasswordAfterLoginListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Class lock all open windows and show change password dialog for users
 * with check 'changePasswordAtNextLogon' when he has logged in the system.
 * Password dialog will be force modal type dialog.
 */
public class ThesisChangePasswordAfterLoginListener extends ChangePasswordAfterLoginListener {

    @Override
    public void onApplicationEvent(AppLoggedInEvent event) {
        App app = event.getApp();
        Connection conn = app.getConnection();
        // Users logged in through external authentication never get the forced password change,
        // because their password is not managed here.
        if (conn.isAuthenticated() && !ExternalUserCredentials.isLoggedInWithExternalAuth(conn.getSessionNN())) {
            User user = conn.getSessionNN().getUser();

            if (Boolean.TRUE.equals(user.getChangePasswordAtNextLogon())) {

                final WindowManager wm = app.getWindowManager();
                // Every open window is disabled so the user cannot act until the dialog is closed.
                for (Window window : wm.getOpenWindows()) {
                    window.setEnabled(false);
                }

                final WindowInfo changePasswordDialog = windowConfig.getWindowInfo("sec$User.changePassword");
                Map<String, Object> p = new HashMap<>();
                p.put("showWelcomeLabel", false);
                p.put("user", user);
                p.put("welcomeCaption", true);
                // The window is opened as a non-closeable dialog and also kept non-closeable on the
                // window itself. Whatever closes it, the close listener below re-enables all
                // windows that are still open.
                final Window changePasswordWindow = wm.openWindow(changePasswordDialog, WindowManager.OpenType.DIALOG.closeable(false), p);
                changePasswordWindow.setCloseable(false);

                changePasswordWindow.addCloseListener(actionId -> {
                    for (Window openedWindow : wm.getOpenWindows()) {
                        openedWindow.setEnabled(true);
                    }
                });
            }
        }
    }
}
