package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.global.ServerCbrIsNotAvailableException;

/**
 * <p>Интерфейс для загрузки информации по банкам и регионам с официального сайта ЦБ РФ</p>
 *
 */
public interface BankLoaderService {

    /**
     * Bean name; it carries the "docflow_" prefix.
     */
    String NAME = "docflow_BankLoaderService";

    /**
     * Throws when the remote bank data server cannot be reached; callers must handle that case.
     */
    String loadBanks() throws ServerCbrIsNotAvailableException;

    /**
     * forceLoad asks for a load even when it would otherwise be skipped.
     */
    String loadBanks(boolean forceLoad) throws ServerCbrIsNotAvailableException;

    /**
     * Loads regions from the same source and fails the same way when that server is unavailable.
     */
    String loadRegions() throws ServerCbrIsNotAvailableException;
}
