/*
 * Keeps web-side caches in step with their middleware counterparts. synchronizeCaches signs in as
 * the configured anonymous user with trusted-client credentials. It then pulls changes since each
 * cache's last timestamp for every SynchronizableClientCache bean and restores the previous
 * security context. reloadCache empties one cache and resets its timestamp, which forces a full
 * pull through the same per-cache routine. Each cache's lastUpdateTs is the state shared between
 * runs.
 */
package com.telsaria.thesis.web.app.cache;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationDetails;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.TrustedClientCredentials;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.cache.hazelcast.ClientCacheSynchronizationService;
import com.telsaria.thesis.core.global.CacheSynchronizationResult;
import com.telsaria.thesis.web.config.TezisWebConfig;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(MiddlewareCacheSyncManager.NAME)
public class MiddlewareCacheSyncManager implements MiddlewareCacheSyncManagerMBean {

    public static final String NAME = "thesis_middlewareCacheSyncManagerMBean";

    @Inject
    protected ClientCacheSynchronizationService syncService;
    @Inject
    protected AuthenticationService authenticationService;
    @Inject
    protected TezisWebConfig tezisWebConfig;

    protected Log log = LogFactory.getLog(MiddlewareCacheSyncManager.class);


    public void synchronizeCaches() {

        // Skips the run until the application context has started, so no login is attempted before
        // then.
        if (!AppContext.isStarted()) {
            return;
        }
        // Saved so that the thread's original security context can be restored in the finally
        // block below.
        SecurityContext oldSecurityContext = AppContext.getSecurityContext();
        try {
            String login = tezisWebConfig.getAnonymousUserLogin();
            String password = tezisWebConfig.getTrustedClientPassword();
            AuthenticationDetails authenticationDetails = authenticationService.login(new TrustedClientCredentials(login, password, Locale.ENGLISH));
            UserSession userSession = authenticationDetails.getSession();
            // The middleware calls below run under this session.
            AppContext.setSecurityContext(new SecurityContext(userSession));

            // Every bean implementing the interface is synced. Any exception stops the loop, so
            // caches after the failing one are skipped for this run.
            Map<String, SynchronizableClientCache> clientCaches = AppBeans.getAll(SynchronizableClientCache.class);
            for (SynchronizableClientCache<Entity<UUID>> clientCache : clientCaches.values()) {
                synchronizeClientCache(clientCache);
            }
        } catch (Exception e) {
            log.error("Error while synchronizing client caches with middleware", e);
        } finally {
            try {
                // Logs out only when this method installed a new context that has a session, so a
                // session belonging to the caller is never closed.
                if (AppContext.getSecurityContext() != oldSecurityContext
                        && AppContext.getSecurityContext() != null && AppContext.getSecurityContext().getSession() != null) {
                    authenticationService.logout();
                }
            } catch (Exception ignored) {
            } finally {
                // Runs even if logout throws, which leaves the thread with the context it started
                // with.
                AppContext.setSecurityContext(oldSecurityContext);
            }
        }
    }

    /**
     * Applies one incremental delta from the middleware to the given cache.
     */
    protected void synchronizeClientCache(SynchronizableClientCache<Entity<UUID>> clientCache) {
        log.debug("Synchronizing client cache with middleware: " + clientCache.getMiddlewareCacheName());
        // A null lastUpdateTs, as set by reloadCache, is what asks the middleware for everything.
        CacheSynchronizationResult<Entity<UUID>> result = syncService.synchronizeClientCacheWithMiddleware(clientCache.getMiddlewareCacheName(),
                clientCache.getLastUpdateTs());

        List<UUID> removedEntitiesIds = result.getRemovedEntitiesIds();
        List<Entity<UUID>> newAndChangedEntities = result.getNewAndChangedEntities();

        for (Entity<UUID> newAndChangedEntity : newAndChangedEntities) {
            clientCache.addOrReplaceItem(newAndChangedEntity);
        }

        // Removals are applied after additions, so an id that shows up in both lists ends up
        // absent from the cache.
        for (UUID removedEntitiesId : removedEntitiesIds) {
            clientCache.removeItem(removedEntitiesId);
        }
        log.debug(String.format("%s cache items added or updated", newAndChangedEntities.size()));
        log.debug(String.format("%s cache items removed", removedEntitiesIds.size()));

        // Advanced only after the delta has been applied. If any step above throws, the old
        // timestamp is kept and the next run asks for the same changes again.
        clientCache.setLastUpdateTs(result.getUpdateTsFromMiddleware());
    }

    @Override
    public String reloadCache(String cacheBeanName) {
        // Fails if the bean is not a SynchronizableClientCache, since the lookup result is
        // assigned to that type.
        SynchronizableClientCache<Entity<UUID>> clientCache = AppBeans.get(cacheBeanName);

        // Clearing the cache and nulling the timestamp turns the following sync into a full
        // reload.
        clientCache.clear();
        clientCache.setLastUpdateTs(null);

        synchronizeClientCache(clientCache);
        return "Cache was successfully reloaded";
    }
}
