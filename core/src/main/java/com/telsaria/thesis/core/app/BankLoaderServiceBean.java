/*
 * A Spring service for loading bank and region reference data. Its three methods pass straight to
 * BankLoaderWorker, and ServerCbrIsNotAvailableException reaches callers unchanged.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.global.ServerCbrIsNotAvailableException;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("docflow_BankLoaderService")
public class BankLoaderServiceBean implements BankLoaderService {

    @Inject
    protected BankLoaderWorker worker;

    @Override
    public String loadBanks() throws ServerCbrIsNotAvailableException {
        return worker.loadBanks();
    }

    @Override
    public String loadBanks(boolean force) throws ServerCbrIsNotAvailableException {
        return worker.loadBanks(force);
    }

    @Override
    public String loadRegions() throws ServerCbrIsNotAvailableException {
        return worker.loadRegions();
    }
}
