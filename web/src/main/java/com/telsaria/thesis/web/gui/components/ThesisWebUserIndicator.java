/*
 * Extends the web user indicator to show user avatars and to caption substituted users by a
 * configurable pattern. After the base refreshes substitutions, the avatar is applied either to
 * the single-user label or, through an icon generator, to each entry of the substitution combo
 * box. needRefreshUserIndicator tells callers whether a changed user is the session user or one
 * the session user currently substitutes. It queries active substitutions through DataService.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserSubstitution;
import com.telsaria.cuba.web.gui.components.mainwindow.WebUserIndicator;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.web.ui.common.avatar.AvatarTools;
import com.vaadin.server.ExternalResource;
import com.vaadin.ui.IconGenerator;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ThesisWebUserIndicator extends WebUserIndicator {

    protected UserSessionSource uss;

    public ThesisWebUserIndicator() {
        // Session source kept for later calls that read the current user.
        uss = AppBeans.get(UserSessionSource.NAME);
    }

    @Override
    public void refreshUserSubstitutions() {
        super.refreshUserSubstitutions();

        // Avatars are applied after the base has rebuilt the label or combo box.
        refreshUserAvatar();
    }

    public boolean needRefreshUserIndicator(User user) {
        // Null gives false; otherwise true when the user is the session user or a substituted user
        // in the freshly queried active substitutions.
        if (user == null) {
            return false;
        }

        UserSessionSource userSessionSource = AppBeans.get(UserSessionSource.class);

        boolean isEmployeesUserInSubstitution = false;
        List<UserSubstitution> substitutions = getUserSubstitutions();
        if (substitutions != null) {
            for (UserSubstitution subst : substitutions) {
                if (subst.getSubstitutedUser().equals(user)) {
                    isEmployeesUserInSubstitution = true;
                }
            }
        }

        return isEmployeesUserInSubstitution ||
                userSessionSource.getUserSession().getUser().equals(user);
    }

    public void refreshUserAvatar() {
        AvatarTools avatarTools = AppBeans.get(AvatarTools.class);

        // With a name label, only the session user's avatar is set, and a null URL leaves the icon
        // untouched; otherwise the combo box gets a generator giving each listed user's avatar, or
        // no icon when the URL is null.
        if (userNameLabel != null) {
            TsUser user = (TsUser) uss.getUserSession().getUser();
            String avatarUrl = avatarTools.getUserAvatarUrl(user);
            if (avatarUrl != null) {
                userNameLabel.setIcon(new ExternalResource(avatarUrl));
            }
        } else if (userComboBox != null) {
            userComboBox.setItemIconGenerator((IconGenerator<User> & Serializable) user -> {
                String avatarUrl = avatarTools.getUserAvatarUrl((TsUser) user);
                if (avatarUrl != null) {
                    return new ExternalResource(avatarUrl);
                }
                return null;
            });
        }
    }

    protected List<UserSubstitution> getUserSubstitutions() {
        TimeSource timeSource = AppBeans.get(TimeSource.NAME);
        DataService dataService = AppBeans.get(DataService.NAME);

        // Loads the session user's substitutions active at the current timestamp, where a null
        // start or end date counts as open; results use the app view and are ordered by the
        // substituted user's name.
        LoadContext<UserSubstitution> ctx =
                new LoadContext(UserSubstitution.class).setView("app");
        ctx.setQueryString("select us from sec$UserSubstitution us " +
                "where us.user.id = :userId " +
                "and (us.endDate is null " +
                "   or us.endDate >= :currentDate) " +
                "and (us.startDate is null " +
                "   or us.startDate <= :currentDate) " +
                "order by us.substitutedUser.name")
                .setParameter("userId", uss.getUserSession().getUser().getId())
                .setParameter("currentDate", timeSource.currentTimestamp());
        return dataService.loadList(ctx);
    }

    @Override
    protected String getSubstitutedUserCaption(User user) {
        // Users with both name and login are captioned by cuba.user.namePattern, with {0} as the
        // login and {1} as the name. A blank pattern falls back to "{1} [{0}]", so name
        // Administrator and login admin give "Administrator [admin]". Otherwise the platform
        // caption is used.
        if ((user.getName() != null) && (user.getLogin() != null)) {
            String pattern = AppContext.getProperty("cuba.user.namePattern");
            if (StringUtils.isBlank(pattern)) {
                pattern = "{1} [{0}]";
            }

            MessageFormat fmt = new MessageFormat(pattern);
            return StringUtils.trim(fmt.format(new Object[]{user.getLogin(), user.getName()}));
        }

        return super.getSubstitutedUserCaption(user);
    }
}
