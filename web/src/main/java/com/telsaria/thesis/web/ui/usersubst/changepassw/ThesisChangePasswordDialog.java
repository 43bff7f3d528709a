/*
 * Adds a caption, button styling, initial focus and its own password checks to the inherited
 * change-password dialog. init picks a welcome caption or one built from the user's name and
 * login. changePassword rejects the new password in a fixed order: blank, same as the stored
 * password, not matching the confirmation, or failing the policy regex when the policy is on. Only
 * a password that passes every check goes to applyPassword, and then the dialog closes with the
 * commit action. applyPassword stores the new hash and clears the user's change-at-next-logon
 * flag.
 */
package com.telsaria.thesis.web.ui.usersubst.changepassw;

import com.telsaria.cuba.gui.app.security.user.changepassw.ChangePasswordDialog;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.PasswordField;
import com.telsaria.cuba.gui.components.ValidationErrors;
import com.telsaria.cuba.security.entity.User;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ThesisChangePasswordDialog extends ChangePasswordDialog {

    @Inject
    protected PasswordField passwField;

    @Named("windowCommit")
    protected Button okButton;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // The cast yields null when the key is absent, and Boolean.TRUE.equals treats that null as
        // false, so the user branch runs.
        Boolean changePassCaption = (Boolean)  params.get("welcomeCaption");

        if (Boolean.TRUE.equals(changePassCaption)) {
            setCaption(messages.getMessage(ThesisChangePasswordDialog.class, "caption.welcome"));
        } else {
            // This branch dereferences the user parameter directly, so callers that do not pass
            // welcomeCaption=true must pass a user.
            User user = (User) params.get("user");
            // With no name, an empty string still fills the name slot, so the message always gets
            // both format arguments.
            if (user.getName() != null)
                setCaption(messages.formatMessage(ThesisChangePasswordDialog.class, "caption.ChangePassword", user.getName(), user.getLogin()));
            else
                setCaption(messages.formatMessage(ThesisChangePasswordDialog.class, "caption.ChangePassword", "", user.getLogin()));
        }

        closeBtn.setIcon(null);
        okButton.setIcon(null);
        okButton.setStyleName("c-primary-action");
    }

    /**
     * Focus is requested only when the field can take it, so a hidden or disabled field is left
     * alone.
     */
    @Override public void ready() {
        if (passwField.isVisible() && passwField.isEnabled()) {
            passwField.requestFocus();
        }
    }

    /**
     * The body is empty and does not call super, so the parent's post-validation adds no errors;
     * the checks live in changePassword.
     */
    @Override
    protected void postValidate(ValidationErrors errors) {
    }

    @Override
    public void changePassword() {
        String passw = passwField.getValue();
        String confPassw = confirmPasswField.getValue();
        // The blank check comes first, so an empty entry in either field shows emptyPassword
        // before any other check.
        if (!StringUtils.isBlank(passw) && !StringUtils.isBlank(confPassw)) {
            // A match against the stored password means the user is reusing the current one, which
            // is refused with a warning.
            if (userManagementService.checkPassword(user.getId(), passwordEncryption.getPlainHash(passw))) {
                showNotification(getMessage("oldPassword"), NotificationType.WARNING);
            }
            else if (ObjectUtils.equals(passw, confPassw)) {
                if (clientConfig.getPasswordPolicyEnabled()) {
                    String regExp = clientConfig.getPasswordPolicyRegExp();
                    // String.matches needs the whole password to fit the regex, not just a part of
                    // it.
                    if (passw.matches(regExp)) {
                        applyPassword(passw);
                        close(COMMIT_ACTION_ID);
                    }
                    else {
                        showNotification(getMessage("simplePassword"), NotificationType.WARNING);
                    }
                }
                else {
                    applyPassword(passw);
                    close(COMMIT_ACTION_ID);
                }
            }
            else {
                showNotification(getMessage("passwordsDoNotMatch"), NotificationType.WARNING);
            }
        }
        else {
            showNotification(getMessage("emptyPassword"), NotificationType.WARNING);
        }
    }

    protected void applyPassword(String passw) {
        UUID targetUserId;
        // With no user set on the dialog, the password of the session's user is changed.
        if (user == null)
            targetUserId = userSession.getUser().getId();
        else
            targetUserId = user.getId();

        // The hash is derived from the target id as well as the text.
        String passwordHash = passwordEncryption.getPasswordHash(targetUserId, passw);
        userManagementService.changeUserPassword(targetUserId, passwordHash);
        // reset flag if was set
        user = getDsContext().getDataSupplier().reload(user, "user.changepassw");
        user.setChangePasswordAtNextLogon(false);
        getDsContext().getDataSupplier().commit(user);

        showNotification(getMessage("passwordChanged"), NotificationType.HUMANIZED);
    }
}
