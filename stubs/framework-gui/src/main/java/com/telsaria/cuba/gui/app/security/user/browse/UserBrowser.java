/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.security.user.browse;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.ItemTrackingAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/**
 * The browser of users (usersTable over usersDs). Adds to the table "copy" where its descriptor has none (a new
 * user with the selected one's group, position, language and roles, opened in the user editor: copy()) and "changePasswAtLogon" (the selected users
 * must change their password at their next logon).
 */
public class UserBrowser extends AbstractLookup {

    @Inject
    protected Table<User> usersTable;

    @Inject
    protected CollectionDatasource<User, UUID> usersDs;

    protected Action changePasswAtLogonAction;

    /**
     * Opens the user editor for a new user with the selected one's group, position, language and roles (the list
     * holds no roles: the user is reloaded with the editor's view).
     */
    public void copy() {
        User selected = usersTable.getSingleSelected();
        if (selected == null) {
            return;
        }
        selected = getDsContext().getDataSupplier().reload(selected, "user.edit");
        Metadata metadata = AppBeans.get(Metadata.class);
        User user = metadata.create(selected.getClass());
        user.setGroup(selected.getGroup());
        user.setPosition(selected.getPosition());
        user.setLanguage(selected.getLanguage());
        List<UserRole> userRoles = new ArrayList<>();
        for (UserRole selectedRole : selected.getUserRoles()) {
            UserRole userRole = metadata.create(UserRole.class);
            userRole.setUser(user);
            userRole.setRole(selectedRole.getRole());
            userRoles.add(userRole);
        }
        user.setUserRoles(userRoles);
        openEditor("sec$User.edit", user, WindowManager.OpenType.THIS_TAB)
                .addListener(actionId -> usersDs.refresh());
    }

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        if (usersTable.getAction("copy") == null) {
            usersTable.addAction(new ItemTrackingAction(usersTable, "copy") {
                @Override
                public void actionPerform(Component component) {
                    copy();
                }
            });
            usersTable.getAction("copy").setCaption(AppBeans.get(com.telsaria.cuba.core.global.Messages.class)
                    .getMessage(UserBrowser.class, "copy"));
        }

        changePasswAtLogonAction = new ItemTrackingAction(usersTable, "changePasswAtLogon") {
            @Override
            public void actionPerform(Component component) {
                DataSupplier dataSupplier = getDsContext().getDataSupplier();
                for (User selected : usersTable.getSelected()) {
                    User user = dataSupplier.reload(selected, "_local");
                    user.setChangePasswordAtNextLogon(true);
                    dataSupplier.commit(user);
                }
                usersDs.refresh();
            }
        };
        changePasswAtLogonAction.setCaption(AppBeans.get(com.telsaria.cuba.core.global.Messages.class)
                .getMessage(UserBrowser.class, "changePasswAtLogon"));
        usersTable.addAction(changePasswAtLogonAction);
    }
}
