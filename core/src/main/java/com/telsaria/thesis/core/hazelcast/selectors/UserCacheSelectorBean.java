/*
 * Service bean that delegates user-cache lookups to the worker bean and returns role-based id
 * results as new HashSets.
 */
package com.telsaria.thesis.core.hazelcast.selectors;

import com.google.common.collect.Sets;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.cache.hazelcast.UserCacheSelectorService;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component("thesis_userCacheSelectorService")
public class UserCacheSelectorBean implements UserCacheSelectorService {

    @Inject
    protected UserCacheSelectorWorkerBean userCacheSelectorWorkerBean;

    @Nonnull
    public Set<UUID> selectActiveUsersIds(@Nonnull UUID secRoleId) {
        // Copying into a HashSet drops duplicate ids and gives the caller its own mutable set.
        return Sets.newHashSet(userCacheSelectorWorkerBean.selectActiveUserIds(secRoleId));
    }

    @Nonnull
    public Set<UUID> selectActiveUsersIds(UUID secRoleId, UUID organizationId) {
        // Either argument may be null; the worker then leaves out that filter, so only the other
        // conditions apply.
        return Sets.newHashSet(userCacheSelectorWorkerBean.selectActiveUsersIds(secRoleId, organizationId));
    }

    public <T extends User> T selectUserById(UUID userId) {
        return userCacheSelectorWorkerBean.selectUserById(userId);
    }

}
