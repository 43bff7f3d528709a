package com.telsaria.thesis.core.hazelcast;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.cache.hazelcast.ClientCacheSynchronizationService;
import com.telsaria.thesis.core.global.CacheSynchronizationResult;
import com.telsaria.thesis.core.sys.TransactionListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

/**
 * The changes of a middleware cache since a client's copy of it (its version: the middleware's time of the copy, in
 * milliseconds): for the users' cache, the users made or changed since (all of them for a client without a copy) and
 * the ids of those deleted since, with the new version.
 */
@Service(ClientCacheSynchronizationService.NAME)
public class ClientCacheSynchronizationServiceBean implements ClientCacheSynchronizationService {

    @Inject
    protected Persistence persistence;

    @Inject
    protected TimeSource timeSource;

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Entity<UUID>> CacheSynchronizationResult<T> synchronizeClientCacheWithMiddleware(
            String cacheName, Long cacheVersion) {
        if (!TransactionListener.USER_CACHE.equals(cacheName))
            throw new IllegalArgumentException("No client copy of the cache " + cacheName);
        CacheSynchronizationResult<T> result = new CacheSynchronizationResult<>();
        result.setUpdateTsFromMiddleware(timeSource.currentTimeMillis());
        persistence.runInTransaction(em -> {
            if (cacheVersion == null) {
                result.setNewAndChangedEntities((List<T>) em.createQuery("select u from sec$User u", User.class)
                        .getResultList());
                return;
            }
            Date since = new Date(cacheVersion);
            result.setNewAndChangedEntities((List<T>) em.createQuery(
                    "select u from sec$User u where u.createTs > :since or u.updateTs > :since", User.class)
                    .setParameter("since", since)
                    .getResultList());
            result.setRemovedEntitiesIds(deletedUserIds(em, since));
        });
        return result;
    }

    protected List<UUID> deletedUserIds(EntityManager em, Date since) {
        List<UUID> ids = new ArrayList<>();
        for (Object id : em.createNativeQuery("select ID from SEC_USER where DELETE_TS > ?")
                .setParameter(1, since)
                .getResultList()) {
            ids.add(id instanceof UUID ? (UUID) id : UUID.fromString(id.toString()));
        }
        return ids;
    }
}
