/*
 * The contract for loading banks and regions. Each method returns a String result and may throw
 * ServerCbrIsNotAvailableException.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.global.ServerCbrIsNotAvailableException;

public interface BankLoaderWorker {

    String NAME = "docflow_BankLoaderWorker";

    String loadBanks() throws ServerCbrIsNotAvailableException;

    String loadBanks(boolean force) throws ServerCbrIsNotAvailableException;

    String loadRegions() throws ServerCbrIsNotAvailableException;
}
