/*
 * Builds absolute URLs for user and employee avatar images. Apart from a default read from the UI
 * session, each URL is the current location without parameters followed by a relative path. That
 * path is a dispatch path carrying the file descriptor's id when the stored file exists, or a
 * theme default icon otherwise. Users can be refreshed through the injected users client cache
 * before their descriptors are read. A single user with no avatar can also be fetched again from
 * the middleware before the default is chosen.
 */
package com.telsaria.thesis.web.ui.common.avatar;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.controllers.ControllerUtils;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.web.ThesisAppUI;
import com.telsaria.thesis.web.app.cache.UsersClientCache;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component(AvatarTools.NAME)
public class AvatarTools {

    public static final String NAME = "thesis_AvatarTools";

    @Inject
    protected UsersClientCache<TsUser> usersClientCache;

    @Inject
    protected FileStorageService fileStorageService;

    /**
     * The users come straight from the client cache, so they are not reloaded a second time. Only
     * the users the cache returns get an entry.
     */
    public Map<TsUser, String> getUserAvatarUrlsByIds(Collection<UUID> userIds) {
        List<TsUser> users = usersClientCache.selectUsersById(userIds);
        return getUserAvatarUrls(users, false);
    }

    public Map<TsUser, String> getUserAvatarUrls(List<TsUser> users) {
        return getUserAvatarUrls(users, true);
    }

    /**
     * Null entries are skipped, so the map can be smaller than the list. A user without a usable
     * stored file maps to the default avatar URL rather than being left out.
     */
    public Map<TsUser, String> getUserAvatarUrls(List<TsUser> sourceUsers, boolean reloadUsersFromCache) {
        List<TsUser> users = sourceUsers;
        if (reloadUsersFromCache) {
            users = usersClientCache.reloadUsersFromCache(sourceUsers);
        }
        Map<TsUser, String> userUrls = new HashMap<>(users.size());
        for(TsUser user : users) {
            if (user != null)
                userUrls.put(user, constructUrl(getAvatarPath(user.getAvatarFileDescriptor())));
        }
        return userUrls;
    }

    public String getUserAvatarUrl(TsUser user) {
        return getUserAvatarUrl(user, true);
    }

    /**
     * A null user gets the built default URL. A user without a descriptor is looked up again by id
     * only when the flag is set. The session default applies only if the descriptor is still
     * missing after that, and it needs the current UI to be a ThesisAppUI because of the cast.
     */
    protected String getUserAvatarUrl(TsUser user, boolean reloadUserFromMiddlewareCache) {
        if (user == null) {
            return constructUrl(getDefaultAvatarPath());
        }
        FileDescriptor avatar = user.getAvatarFileDescriptor();
        if (avatar == null && reloadUserFromMiddlewareCache) {
            // Maybe user is just not loaded. Reload to middleware cache
            TsUser userFromCache = usersClientCache.selectUserByIdFromMiddleware(user.getId());
            if (userFromCache != null) {
                avatar = userFromCache.getAvatarFileDescriptor();
            }
        }
        if (avatar == null) {
            // The session value is already the full default avatar URL; without it the URL is built here.
            final String defaultAvatarPathFromSession = ((ThesisAppUI) AppUI.getCurrent()).getDefaultAvatarPath();
            return StringUtils.isNotBlank(defaultAvatarPathFromSession) ? defaultAvatarPathFromSession : getDefaultAvatarUrl();
        }
        return constructUrl(getAvatarPath(avatar));
    }

    public String getEmployeeAvatarUrl(Employee employee) {
        return constructUrl(getEmployeeAvatarPath(employee));
    }

    public String getDefaultAvatarUrl() {
        return constructUrl(getDefaultAvatarPath());
    }

    public String getDefaultAvatarBigUrl() {
        return constructUrl(getDefaultAvatarBigPath());
    }

    /**
     * The dispatch path is used only when the descriptor has a create date, a non-empty extension,
     * and the storage reports the file exists. A storage failure is rethrown unchecked with the
     * same message. Every other case falls back to the small default icon path.
     */
    protected String getAvatarPath(FileDescriptor fd) {
        if (fd != null
                && fd.getCreateDate() != null
                && StringUtils.isNotEmpty(fd.getExtension())) {
            try {
                if (fileStorageService.fileExists(fd)) {
                    return "dispatch/avatar/" + fd.getId();
                }
            } catch (FileStorageException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return getDefaultAvatarPath();
    }

    /**
     * The employee must not be null, since its avatar is read without a check.
     */
    protected String getEmployeeAvatarPath(Employee employee) {
        return getAvatarPath(employee.getAvatar());
    }

    protected String getDefaultAvatarPath() {
        return "VAADIN/themes/halo/icons/default-avatar.png";
    }

    protected String getDefaultAvatarBigPath() {
        return "VAADIN/themes/halo/icons/default-avatar-big.png";
    }

    /**
     * The relative path is appended as is, with no separator added between the location and the
     * path.
     */
    protected String constructUrl(String path) {
        return ControllerUtils.getLocationWithoutParams() + path;
    }


    /** Drops the cached users, so the next look-up reads their current avatars. */
    public void invalidateAvatarCache() {
        usersClientCache.clear();
    }
}
