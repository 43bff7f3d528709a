/*
 * The BankLoaderWorker implementation, which forwards loads to the injected
 * BankLoaderManagerMBean. Bank loading first checks that AppContext has started. If it has not,
 * the check ends the call with a message rather than an exception.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.app.bankloader.BankLoaderManagerMBean;
import com.telsaria.thesis.core.global.ServerCbrIsNotAvailableException;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean(BankLoaderWorker.NAME)
public class BankLoaderWorkerBean implements BankLoaderWorker {

    @Inject
    private BankLoaderManagerMBean bankLoaderManagerMBean;

    private Log log = LogFactory.getLog(BankLoaderServiceBean.class);


    @Override
    public String loadBanks() throws ServerCbrIsNotAvailableException {
        // The no-argument form is the same as loadBanks with force set to false.
        return loadBanks(false);
    }

    @Override
    public String loadBanks(boolean force) throws ServerCbrIsNotAvailableException {
        // When the context is not running, the MBean is never called, and the caller gets this
        // warning text as the result string.
        if (!AppContext.isStarted()) {
            log.warn("AppContext is not started");
            return "AppContext is not started";
        }

        return bankLoaderManagerMBean.loadBanks(force);
    }

    @Override
    public String loadRegions() throws ServerCbrIsNotAvailableException {
        // Unlike loadBanks, this does not check AppContext before calling the MBean.
        return bankLoaderManagerMBean.loadRegions();
    }
}
