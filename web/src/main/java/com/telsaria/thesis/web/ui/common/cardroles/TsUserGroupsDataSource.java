/*
 * Loads the candidate entries for the add-user-group dialog: it reuses the inherited loading, then
 * drops entries whose ids are listed under "excludeUserIds". Users come from the client cache and
 * are kept in roleUsers after the first load, unless the dialog sets them beforehand.
 */
package com.telsaria.thesis.web.ui.common.cardroles;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.TsUserGroup;
import com.telsaria.thesis.web.app.cache.UsersClientCache;
import com.telsaria.workflow.core.entity.UserGroup;
import com.telsaria.workflow.gui.app.usergroup.UserGroupsDatasource;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class TsUserGroupsDataSource extends UserGroupsDatasource {

    protected UsersClientCache<User> usersClientCache = AppBeans.get(UsersClientCache.class);

    protected List<User> roleUsers;

    @Override
    @SuppressWarnings("unchecked")
    protected void loadData(Map<String, Object> params) {
        super.loadData(params);
        Collection excludeUserIds = (Collection) params.get("excludeUserIds");

        // Each excluded id is removed from the loaded data after the superclass fills it.
        if (excludeUserIds != null && excludeUserIds.size() > 0) {
            for (Object id : excludeUserIds)
                data.remove(id);
        }
    }

    protected List<User> loadUsers(Role secRole) {
        // roleUsers is loaded once and then returned as is, so later calls ignore a different
        // secRole. Without a role it holds all active users; otherwise it holds the role's active
        // users.
        if (roleUsers == null) {
            if (secRole == null) {
                roleUsers = usersClientCache.selectAllActiveUsers();
            } else {
                roleUsers = usersClientCache.selectActiveUsers(secRole.getId());
            }
        }
        return roleUsers;
    }

    public void setRoleUsers(List<User> roleUsers) {
        this.roleUsers = roleUsers;
    }

    protected List<UserGroup> loadUserGroups() {
        // Groups are loaded with the "add" view and sorted by name.
        LoadContext ctx = new LoadContext(TsUserGroup.class).setView("add");
        ctx.setQueryString("select ug from tm$UserGroup ug order by ug.name");
        return dataSupplier.loadList(ctx);
    }
}
