/*
 * Keeps a local copy of users, keyed by id, that MiddlewareCacheSyncManager fills through the
 * SynchronizableClientCache methods. The select methods read from this map: some filter it
 * directly, and others get id sets from UserCacheSelectorService and then resolve them locally.
 * Every list result is sorted by the user's name, or by login when the name is blank.
 * selectUserByIdFromMiddleware is the one read that refreshes a single entry straight from the
 * middleware.
 */
package com.telsaria.thesis.web.app.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.cache.hazelcast.UserCacheSelectorService;
import com.telsaria.thesis.core.entity.TsUser;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component(UsersClientCache.NAME)
public class UsersClientCache<I extends User> implements SynchronizableClientCache<I> {

    public static final String NAME = "thesis_usersClientCache";

    @Inject
    protected UserCacheSelectorService userCacheSelectorService;

    protected Long lastUpdateTs;
    /**
     * A concurrent map, so reads from screens can overlap with sync updates.
     */
    protected Map<UUID, I> data = new ConcurrentHashMap<>();

    public List<I> selectAllUsers() {
        // The values are copied into a list first, so sorting works on a snapshot and does not
        // touch the live map.
        List<I> users = Lists.newArrayList(data.values().iterator());
        return users.stream()
                .sorted(createUsersComparator())
                .collect(Collectors.toList());
    }

    public List<I> selectAllActiveUsers() {
        List<I> users = Lists.newArrayList(data.values().iterator());
        return users.stream()
                .filter(User::getActive)
                .sorted(createUsersComparator())
                .collect(Collectors.toList());
    }

    /**
     * The middleware selects the ids. Ids whose users are not in the local map yet are dropped
     * from the result.
     */
    public List<I> selectActiveUsers(@Nonnull UUID secRoleId) {
        Set<UUID> userIds = userCacheSelectorService.selectActiveUsersIds(secRoleId);
        return getUsers(userIds);
    }

    public List<I> selectActiveUsers(UUID secRoleId, UUID organizationId) {
        Set<UUID> userIds = userCacheSelectorService.selectActiveUsersIds(secRoleId, organizationId);
        return getUsers(userIds);
    }

    public List<I> selectUsersById(Collection<UUID> userIds) {
        return getUsers(userIds);
    }

    /**
     * Writes the middleware's answer back into the map, or removes the entry when the middleware
     * returns null. This keeps the map in line with the single lookup.
     */
    public I selectUserByIdFromMiddleware(UUID userId) {
        I userFromMiddleware = (I) userCacheSelectorService.selectUserById(userId);
        if (userFromMiddleware != null) {
            data.put(userFromMiddleware.getId(), userFromMiddleware);
        } else {
            data.remove(userId);
        }
        return userFromMiddleware;
    }

    /**
     * Swaps the caller's user objects for the cached instances. Users missing from the cache are
     * left out, so the result can be shorter than the input.
     */
    public List<I> reloadUsersFromCache(Collection<I> users) {
        if (CollectionUtils.isEmpty(users)) {
            return Lists.newArrayList();
        }
        Set<UUID> userIds = users.stream().map(BaseUuidEntity::getId).collect(Collectors.toSet());
        return getUsers(userIds);
    }

    /**
     * Users that are absent, or that have no avatar, get no key in the returned map.
     */
    public Map<UUID, FileDescriptor> getNonNullAvatarFileDescriptors(Collection<UUID> userIds) {
        Map<UUID, FileDescriptor> userAvatarsMap = Maps.newHashMap();
        for (UUID userId : userIds) {
            TsUser user = (TsUser) data.get(userId);
            if (user != null && user.getAvatarFileDescriptor() != null) {
                userAvatarsMap.put(userId, user.getAvatarFileDescriptor());
            }
        }
        return userAvatarsMap;
    }

    @Override
    public String getMiddlewareCacheName() {
        return "UserCache";
    }

    @Override
    public Long getLastUpdateTs() {
        return lastUpdateTs;
    }

    @Override
    public void setLastUpdateTs(Long lastUpdateTs) {
        this.lastUpdateTs = lastUpdateTs;
    }

    @Override
    public void removeItem(UUID itemId) {
        data.remove(itemId);
    }

    @Override
    public void addOrReplaceItem(I item) {
        // Null items are ignored.
        if (item != null) {
            data.put(item.getId(), item);
        }
    }

    @Override
    public void clear() {
        data.clear();
    }

    /**
     * Duplicate ids in the collection produce duplicate entries in the list.
     */
    protected List<I> getUsers(Collection<UUID> userIds) {
        return userIds.stream()
                .map(id -> data.get(id))
                .filter(Objects::nonNull)
                .sorted(createUsersComparator())
                .collect(Collectors.toList());
    }

    /**
     * The comparison uses case-sensitive String.compareTo, so "Zed" sorts before "adam". A user
     * named "bob" compared with a blank-named user whose login is "alice" sorts second.
     */
    protected <T extends User> Comparator<T> createUsersComparator() {
        return new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                return getNameOrLogin(o1).compareTo(getNameOrLogin(o2));
            }

            private String getNameOrLogin(T t) {
                return StringUtils.isNotBlank(t.getName()) ? t.getName() : t.getLogin();
            }
        };
    }
}
