package com.telsaria.thesis.core.cache.hazelcast;

import com.telsaria.cuba.security.entity.User;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.springframework.stereotype.Service;

/**
 * Annotated as a Spring service even though this is an interface; the bean itself comes from an
 * implementation.
 */
@Service
public interface UserCacheSelectorService {
    String NAME = "thesis_userCacheSelectorService";

    /**
     * Select IDs of all users that are needed for mapping system user roles to users.
     *
     * @param userId should be excluded from this selection
     * @return IDs of all user from system user roles excluding whose defined by userId
     */
    @Nonnull
    Set<UUID> selectActiveUsersIds(@Nonnull UUID userId);

    /**
     * Select IDs of all users that are needed for mapping system user roles to users and also
     * CPC cards.
     *
     * @param userId must be excluded from this selection
     * @param docId there are no needs to process users from these card, just listed ones
     * @return IDs of users are needed for mapping system user roles to users and also
     * from CPC cards excluding whose defined by userId and plus who is currentCardHolder
     *
     */
    @Nonnull
    Set<UUID> selectActiveUsersIds(UUID userId, UUID docId);

    <T extends User> T selectUserById(UUID userId);
}
