/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.usergroup;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.UserGroup;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

/**
 * The window that picks users, directly or by user group, to fill a role ("wf$UserGroup.add"): the
 * groups and users to pick from are in "userGroupsDs"; on commit the chosen items become the chosen
 * users (a group gives its users), in their order.
 */
public class UserGroupAdd extends AbstractWindow {

    @Inject
    protected CollectionDatasource<StandardEntity, UUID> userGroupsDs;
    @Inject
    protected Button searchButton;
    @Inject
    protected TextField searchText;

    /** The security role the users must hold (null: any). */
    protected Role secRole;
    protected Set<User> selectedUsers = Collections.emptySet();

    /** The chosen users and user groups become the chosen users. */
    protected void processSelectedItems(Set<Entity> selected) {
        Set<User> users = new LinkedHashSet<>();
        for (Entity entity : selected) {
            if (entity instanceof User) {
                users.add((User) entity);
            } else if (entity instanceof UserGroup && ((UserGroup) entity).getUsers() != null) {
                users.addAll(((UserGroup) entity).getUsers());
            }
        }
        selectedUsers = users;
    }

    public Set<User> getSelectedUsers() {
        return selectedUsers;
    }
}
