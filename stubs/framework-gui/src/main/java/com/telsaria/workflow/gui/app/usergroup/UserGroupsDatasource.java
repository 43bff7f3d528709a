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

import org.apache.commons.lang3.StringUtils;

/**
 * The user groups and users to pick from when adding actors: the groups first, then the users
 * (those holding the security role given as the "secRole" parameter, or all); with a "requiredText"
 * parameter only those whose name holds that text, in any case.
 */
public abstract class UserGroupsDatasource extends CollectionDatasourceImpl<StandardEntity, UUID> {

    @Override
    protected void loadData(Map<String, Object> params) {
        data.clear();
        Object secRole = params == null ? null : params.get("secRole");
        Object requiredText = params == null ? null : params.get("requiredText");
        String text = requiredText instanceof String ? ((String) requiredText).trim() : "";
        List<UserGroup> userGroups = loadUserGroups();
        if (userGroups != null) {
            for (UserGroup userGroup : userGroups) {
                if (text.isEmpty() || StringUtils.containsIgnoreCase(userGroup.getInstanceName(), text)) {
                    data.put(userGroup.getId(), userGroup);
                }
            }
        }
        List<User> users = loadUsers(secRole instanceof Role ? (Role) secRole : null);
        if (users != null) {
            for (User user : users) {
                if (text.isEmpty() || StringUtils.containsIgnoreCase(user.getInstanceName(), text)) {
                    data.put(user.getId(), user);
                }
            }
        }
    }

    protected abstract List<User> loadUsers(Role secRole);

    protected abstract List<UserGroup> loadUserGroups();
}
