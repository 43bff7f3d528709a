/*
 * Loads, for a client cache keyed by role id, the active users who hold that role, ordered by
 * name. A special all-roles id from TsCardRolesFrame switches to a query over every role. The
 * result is an immutable copy, so callers cannot change a collection that the cache hands out
 * again.
 */
package com.telsaria.thesis.web.ui.common.cardroles;

import com.google.common.collect.ImmutableList;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.gui.app.cache.ClientCacheLoader;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

public class TsUsersByRoleCacheLoader extends ClientCacheLoader<UUID, Collection<User>> {

    @Inject
    protected DataManager dataManager;

    @Override
    public Collection<User> load(UUID key) {
        // The minimal view loads only the user's basic attributes, which is enough for listing
        // names.
        LoadContext ctx = new LoadContext(TsUser.class)
                .setView("_minimal");
        // The all-roles id lists every active user holding at least one role; each user is listed
        // once even when holding several roles.
        if (TsCardRolesFrame.ALL_ROLES_ID.equals(key)) {
            ctx.setQueryString("select distinct u from tm$User u join u.userRoles ur where u.active = true order by u.name");
        } else {
            ctx.setQueryString("select u from tm$User u join u.userRoles ur where ur.role.id = :role and u.active = true order by u.name")
                    .setParameter("role", key);
         }
        List<User> result = dataManager.loadList(ctx);
        // Copying into an ImmutableList means any attempt to modify the cached value throws
        // instead of corrupting later lookups.
        return ImmutableList.copyOf(result);
    }
}
