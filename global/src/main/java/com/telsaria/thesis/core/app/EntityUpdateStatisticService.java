/*
 * Declares a service that returns a long update timestamp for a given entity name.
 */
package com.telsaria.thesis.core.app;

public interface EntityUpdateStatisticService {
    String NAME = "thesis_EntityUpdateStatisticService";
    long getEntityUpdateTimestamp(String entityName);
}
