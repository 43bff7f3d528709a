/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.usergroup;

import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.workflow.core.entity.UserGroup;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The user groups and users to pick from when adding actors: the groups first, then the users
 * (those holding the security role given as the "secRole" parameter, or all).
 */
public abstract class UserGroupsDatasource extends CollectionDatasourceImpl<StandardEntity, UUID> {

    @Override
    protected void loadData(Map<String, Object> params) {
        data.clear();
        Object secRole = params == null ? null : params.get("secRole");
        List<UserGroup> userGroups = loadUserGroups();
        if (userGroups != null) {
            for (UserGroup userGroup : userGroups) {
                data.put(userGroup.getId(), userGroup);
            }
        }
        List<User> users = loadUsers(secRole instanceof Role ? (Role) secRole : null);
        if (users != null) {
            for (User user : users) {
                data.put(user.getId(), user);
            }
        }
    }

    protected abstract List<User> loadUsers(Role secRole);

    protected abstract List<UserGroup> loadUserGroups();
}
