/*
 * Resolves the avatar image path for users, singly or in batches, to fill a client-side cache
 * keyed by user. Both paths load users with the employees view, with security constraints and
 * soft-deletion filtering turned off, then hand each user to getUserAvatarPath. That method takes
 * the avatar of a non-deleted employee whose path differs from the default, or else the default.
 * The batch path also gives the default path to every requested key the query did not return, so
 * each key gets an entry.
 */
package com.telsaria.thesis.web.ui.common.avatar;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.gui.app.cache.ClientCacheLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class UserAvatarsCacheLoader extends ClientCacheLoader<TsUser, String> {

    @Inject
    protected DataManager dataManager;

    @Inject
    protected AvatarTools avatarTools;

    @Inject
    protected FileStorageService fileStorageService;

    /**
     * When no user is found for the key, the load result is passed on as is, and getUserAvatarPath
     * turns a null user into the default path.
     */
    @Override
    public String load(TsUser key) {
        LoadContext ctx = new LoadContext(TsUser.class)
                .setView("tsUser.withAvatars")
                .setId(key.getId())
                .setUseSecurityConstraints(false)
                .setSoftDeletion(false);

        TsUser user = (TsUser) dataManager.load(ctx);
        return getUserAvatarPath(user);
    }

    public Map<TsUser, String> loadAll(Iterable<TsUser> keys) {
        Map<TsUser, String> userAvatars = new HashMap<>();
        LoadContext ctx = new LoadContext(TsUser.class)
                .setView("tsUser.withAvatars")
                .setUseSecurityConstraints(false)
                .setSoftDeletion(false);

        // The requested keys are bound straight into the IN clause, so the query returns only
        // those users that still exist.
        ctx.setQueryString("select u from tm$User u where u.id in (:ids)")
                .setParameter("ids", keys);

        List<TsUser> users = dataManager.loadList(ctx);
        for (TsUser user : users) {
            // The map is keyed by the loaded instances, so the containsKey check below relies on
            // TsUser equality matching the requested keys.
            userAvatars.put(user, getUserAvatarPath(user));
        }

        // in case not all users has an avatar - load a default avatar for them.
        if (keys != null) {
            // A null key iterable skips this pass and returns whatever the query produced.
            for (TsUser user : keys) {
                if (!userAvatars.containsKey(user)) {
                    userAvatars.put(user, avatarTools.getDefaultAvatarPath());
                }
            }
        }

        return userAvatars;
    }

    protected String getUserAvatarPath(TsUser user) {
        String defaultAvatar = avatarTools.getDefaultAvatarPath();
        // The first non-deleted employee with an avatar of its own wins; iteration order decides
        // which one when there are several.
        if (user != null && user.getEmployees() != null) {
            // return any first not deleted employee avatar
            for (Employee employee : user.getEmployees()) {
                if (!employee.isDeleted()) {
                    String path = avatarTools.getEmployeeAvatarPath(employee);
                    // A path equal to the default means this employee has no avatar of its own, so
                    // the search moves on.
                    if (!defaultAvatar.equals(path)) {
                        return path;
                    }
                }
            }
            return defaultAvatar;
        } else {
            return defaultAvatar;
        }
    }
}
