package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.adsynchronization.ActiveDirectorySynchronizationResult;

/**
 * <p>Интерфейс для синхронизации пользователей системы с Active Directory</p>
 */
public interface ActiveDirectorySynchronizationService {

    String NAME = "thesis_ActiveDirectorySynchronizationService";

    /**
     * Runs one synchronization with Active Directory and returns its outcome as a result entity.
     */
    ActiveDirectorySynchronizationResult integrateByMan();
}
