package com.telsaria.thesis.core.app.bankloader;

import com.telsaria.thesis.core.global.ServerCbrIsNotAvailableException;

/**
 * JMX interface of the loader of the bank (BIC) directory and the regions from the Central Bank service;
 * each operation returns a report of what it did.
 */
public interface BankLoaderManagerMBean {

    String loadBanks(boolean force) throws ServerCbrIsNotAvailableException;

    String loadRegions() throws ServerCbrIsNotAvailableException;
}
