package com.telsaria.thesis.gui.app.cache;

/**
 * Validator interface for {@link ClientCache}.
 * Performs checking on cache invalidation
 *
 */

public interface ClientCacheValidator {

    /**
     * Checks that cache has been invalidated.
     * In this method should set a new timestamp on the cache
     *
     * @param clientCache checked cache
     * @return true if cache was invalidated
     */
    boolean invalidated(ClientCache clientCache);
}
