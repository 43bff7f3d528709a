/*
 * Prototype-scoped query builder over the user cache, named "UserCache" by default. Each filter
 * method appends one Hazelcast predicate and returns this, so calls chain, and select or selectIds
 * joins the filters with and; for example userById(a).userById(b) with two different ids matches
 * no user.
 */
package com.telsaria.thesis.core.hazelcast.operations;

import com.telsaria.cuba.security.entity.User;
import com.hazelcast.query.Predicate;
import com.hazelcast.query.Predicates;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.annotation.ManagedBean;

import org.springframework.context.annotation.Scope;

/**
 * Prototype scope gives each bean lookup a fresh instance with an empty predicate list.
 */
@ManagedBean(HazelcastUserCacheOperation.NAME)
@Scope("prototype")
public class HazelcastUserCacheOperation<T extends User> extends AbstractHazelcastCacheOperation<T> {

    public static final String NAME = "thesis_hazelcastUserCacheOperation";

    public static final String DEFAULT_USERS_CACHE_NAME = "UserCache";

    public HazelcastUserCacheOperation() {
        super();
        this.cacheName = DEFAULT_USERS_CACHE_NAME;
    }

    /**
     * Overridden only to narrow the return type for chaining.
     */
    @Override
    public HazelcastUserCacheOperation<T> cacheName(String cacheName) {
        this.cacheName = cacheName;
        return this;
    }

    public HazelcastUserCacheOperation<T> activeUsers() {
        predicates.add(Predicates.equal("active", true));
        return this;
    }

    public HazelcastUserCacheOperation<T> usersWithRole(UUID roleId) {
        // The [any] suffix matches when any single element of roleIds equals the given id.
        predicates.add(Predicates.equal("roleIds[any]", roleId));
        return this;
    }

    public HazelcastUserCacheOperation<T> userById(UUID userId) {
        predicates.add(Predicates.equal("id", userId));
        return this;
    }

    public HazelcastUserCacheOperation<T> usersById(Collection<UUID> userIds) {
        // The collection must be non-null; its ids are copied into an array now, so later changes
        // to it do not alter the query.
        predicates.add(Predicates.in("id", userIds.toArray(new UUID[0])));
        return this;
    }

    public HazelcastUserCacheOperation<T> usersInOrganization(UUID organizationId) {
        predicates.add(Predicates.equal("organization.id", organizationId));
        return this;
    }

    @Override
    public HazelcastUserCacheOperation<T> withAdditionalPredicates(List<Predicate> additionalPredicates) {
        if (additionalPredicates != null)
            this.predicates.addAll(additionalPredicates);

        return this;
    }
}
