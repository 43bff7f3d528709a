package com.telsaria.thesis.core.app.persistence;

/**
 * Interface for {@link ThesisPersistenceManager} bean
 */
public interface ThesisPersistenceManagerAPI {
    void refreshEntityStatisticsForExistingEntity();
}
