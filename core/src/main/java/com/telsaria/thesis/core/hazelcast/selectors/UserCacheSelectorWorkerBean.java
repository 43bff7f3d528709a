/*
 * Runs user-cache queries by fetching a new HazelcastUserCacheOperation prototype for each call,
 * adding the needed filters and executing it. A fresh instance per call keeps predicates from one
 * query out of the next, since the builder never clears its list.
 */
package com.telsaria.thesis.core.hazelcast.selectors;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.hazelcast.operations.HazelcastUserCacheOperation;

import java.util.Collection;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

@Component(UserCacheSelectorWorkerBean.NAME)
public class UserCacheSelectorWorkerBean {

    public static final String NAME = "thesis_userCacheSelectorWorkerBean";

    @Inject
    protected Persistence persistence;

    public <T extends User> T selectUserById(UUID userId) {
        HazelcastUserCacheOperation<T> hazelCastUserCacheOperation = AppBeans.getPrototype(HazelcastUserCacheOperation.NAME);

        Collection<T> users = hazelCastUserCacheOperation
                .userById(userId)
                .select();

        // Returns the first element the result iterates, or null for a null or empty result.
        return CollectionUtils.isNotEmpty(users) ? users.iterator().next() : null;
    }

    public Collection<UUID> selectActiveUserIds(@Nonnull UUID secRoleId) {
        HazelcastUserCacheOperation<User> hazelCastUserCacheOperation = AppBeans.getPrototype(HazelcastUserCacheOperation.NAME);

        // Both filters must hold: the user has the role and is active.
        return hazelCastUserCacheOperation
                .usersWithRole(secRoleId)
                .activeUsers()
                .selectIds();
    }

    public Collection<UUID> selectActiveUsersIds(UUID secRoleId, UUID organizationId) {
        HazelcastUserCacheOperation<?> cacheOperation = AppBeans.getPrototype(HazelcastUserCacheOperation.NAME);
        // Null arguments drop their filter; for example, both null selects the ids of every active
        // user in the cache.
        if (secRoleId != null) {
            cacheOperation.usersWithRole(secRoleId);
        }
        // The active filter is applied unconditionally.
        cacheOperation.activeUsers();
        if (organizationId != null) {
            cacheOperation.usersInOrganization(organizationId);
        }
        return cacheOperation.selectIds();
    }
}
