/*
 * Lookup screen for banks that opens create and edit in dialogs and adds a loadBanks table action.
 * The action asks for confirmation and, on yes, calls doReloadAction. That method loads regions
 * and then banks through BankLoaderService, refreshes the cached configuration when the loader is
 * not marked started, and refreshes the table. The action is visible only when the loader is
 * enabled in BankLoaderConfig and the user may create the entity shown by banksDs. A
 * ServerCbrIsNotAvailableException becomes a warning notification.
 */
package com.telsaria.thesis.web.ui.bank;

import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.client.sys.cache.ClientCacheManager;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.BankLoaderService;
import com.telsaria.thesis.core.config.BankLoaderConfig;
import com.telsaria.thesis.core.global.ServerCbrIsNotAvailableException;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.BooleanUtils;

public class BankBrowser extends AbstractLookup {

    @Inject
    protected BankLoaderService bankLoaderService;
    @Inject
    protected CollectionDatasource banksDs;
    @Inject
    protected Table banksTable;

    /**
     * Bound to the table's standard actions by their ids, so init can switch both to dialog mode.
     */
    @Named("banksTable.create")
    protected CreateAction createBankAction;

    @Named("banksTable.edit")
    protected EditAction editBankAction;

    @Inject
    protected UserSession userSession;

    @Inject
    protected ClientConfiguration configuration;

    @Inject
    protected ClientCacheManager clientCacheManager;

    @Inject
    protected Security security;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        createBankAction.setOpenType(WindowManager.OpenType.DIALOG);
        editBankAction.setOpenType(WindowManager.OpenType.DIALOG);

        banksTable.addAction(new AbstractAction("loadBanks") {
            @Override
            public void actionPerform(Component component) {
                showOptionDialog(
                        messages.getMessage(BankBrowser.class, "loadBanks.caption"),
                        messages.getMessage(BankBrowser.class, "loadBanks.msg"),
                        Frame.MessageType.CONFIRMATION,
                        new Action[]{
                                new DialogAction(DialogAction.Type.YES, true) {
                                    @Override
                                    public void actionPerform(Component component) {
                                        doReloadAction();
                                    }
                                },
                                new DialogAction(DialogAction.Type.NO) {
                                    @Override
                                    public void actionPerform(Component component) {
                                    }
                                }
                        }
                );
            }

            // Visibility also depends on isEnabled, so users without create permission do not see
            // the action at all.
            @Override
            public boolean isVisible() {
                BankLoaderConfig config = configuration.getConfigCached(BankLoaderConfig.class);
                return config.getEnabledBankLoaderService() && isEnabled();
            }

            @Override
            public boolean isEnabled() {
                // Permission is checked against the meta class of banksDs, so it follows whatever
                // entity the table lists.
                return AppBeans.get(Security.class).isEntityOpPermitted(banksDs.getMetaClass(), EntityOp.CREATE);
            }
        });
    }

    protected void doReloadAction() {
        try {
            // Regions are loaded before banks, and loadBanks is passed true.
            bankLoaderService.loadRegions();
            bankLoaderService.loadBanks(true);

            BankLoaderConfig config = configuration.getConfigCached(BankLoaderConfig.class);
            // isNotTrue treats a null flag like false, so a missing value also refreshes the
            // cuba_ConfigCacheStrategy cache.
            if (BooleanUtils.isNotTrue(config.getEnabledBankLoaderServiceStarted())) {
                clientCacheManager.refreshCached("cuba_ConfigCacheStrategy");
            }

            ((Table) getComponent("banksTable")).refresh();
        } catch (ServerCbrIsNotAvailableException e) {
            // Only the exception message is shown, and the table is not refreshed in this case.
            showNotification(e.getMessage(), Frame.NotificationType.WARNING);
        }
    }
}
