/*
 * Keeps named ClientCache instances in a concurrent map and expires them under the user session of
 * whichever thread last looked up a cache. getCache records that session id. validateCaches
 * installs a security context for it, checks the session is still alive and asks each cache's
 * validator whether to invalidate it, then restores the thread's own context. Until some getCache
 * call runs with a security context, validateCaches does nothing. Once the session is found dead,
 * the recorded id is cleared.
 */
package com.telsaria.thesis.gui.app.cache;

import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.global.NoUserSessionException;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Implementation of {@link ClientCacheManager}
 *
 */
@ManagedBean(ClientCacheManager.NAME)
public class ThesisClientCacheManager implements ClientCacheManager {

    @Inject
    protected UserSessionSource userSessionSource;

    protected ConcurrentMap<String,ClientCache> caches = new ConcurrentHashMap<>();

    protected AtomicReference<UUID> lastRequestedSessionId = new AtomicReference<>();

    protected static final Logger log = Logger.getLogger(ClientCacheManager.class);

    @Override
    public <K, V> void registerCache(ClientCache<K, V> clientCache) {
        // The first cache registered under a name wins and later ones are ignored; a null name
        // fails because ConcurrentHashMap rejects null keys.
        ClientCache<K,V> existingClientCache = caches.get(clientCache.getName());
        if (existingClientCache == null) {
            caches.putIfAbsent(clientCache.getName(), clientCache);
        }
    }

    @Override
    public <K, V> ClientCache<K, V> getCache(String name) {
        // As this bean is a singleton we should remember the UserSession registered in current thread
        if (AppContext.getSecurityContext() != null) {
            // Each call overwrites the id, so validation runs as the session of the most recent
            // caller.
            lastRequestedSessionId.set(AppContext.getSecurityContext().getSessionId());
        }
        return caches.get(name);
    }

    @Override
    public void validateCaches() {
        if (!AppContext.isStarted()) {
            return;
        }

        log.debug("Validate caches...");
        UUID lastSessionId = lastRequestedSessionId.get();
        // The thread's existing context is saved so the finally block can put it back after
        // running under the recorded session.
        SecurityContext previousSecurityContext = AppContext.getSecurityContext();
        if (lastSessionId != null) {
            try {
                AppContext.setSecurityContext(new SecurityContext(lastSessionId));

                if (userSessionSource.checkCurrentUserSession()) {
                    for (ClientCache clientCache : caches.values()) {

                        ClientCacheValidator validator = clientCache.getCacheValidator();
                        // Caches without a validator are never invalidated by this pass.
                        if ((validator != null) && validator.invalidated(clientCache)) {
                            log.info(String.format("Cache %s invalidated", clientCache.getName()));
                            clientCache.invalidate();
                        }
                    }
                } else { // Session dead, stop the monitor
                    // compareAndSet clears the id only if no newer getCache call replaced it
                    // meanwhile, so a session recorded concurrently is kept.
                    lastRequestedSessionId.compareAndSet(lastSessionId, null);
                }
            } catch (NoUserSessionException e) {
                // Session is gone, monitor will be started on next requested session
                lastRequestedSessionId.compareAndSet(lastSessionId, null);
            } catch (Exception e) {
                // Other failures are only logged and the session id is kept, so the next pass
                // tries again.
                log.error("Unable to reset caches", e);
            } finally {
                AppContext.setSecurityContext(previousSecurityContext);
            }
        }
    }
}
