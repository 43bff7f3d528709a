/*
 * Frame holding the account fields; it is prepared by calling init once after injection. Init
 * replaces the default lookup action on both bank pickers with one that opens the Bank lookup
 * screen bound to that picker. When application integration is enabled in the cached
 * configuration, init also makes the correspondent number mandatory and gives it a localized
 * message.
 */
package com.telsaria.thesis.web.ui.account;

import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.ScreenBuilders;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.screen.ScreenFragment;
import com.telsaria.thesis.core.config.AppIntegrationConfig;
import com.telsaria.thesis.core.entity.Bank;

import javax.inject.Inject;

public class AccountFrame extends AbstractFrame {

    @Inject
    protected LookupPickerField<Bank> bank;
    @Inject
    protected LookupPickerField<Bank> indirectCalcBank;
    @Inject
    protected ClientConfiguration configuration;
    @Inject
    protected Messages messages;
    @Inject
    protected TextField correspondentNo;

    /**
     * The existing lookup action is removed by its name first, so the custom action takes its
     * place. Returns this for chaining.
     */
    public ScreenFragment init() {
        bank.removeAction(bank.getAction(PickerField.LookupAction.NAME));
        bank.addAction(new PickerField.LookupAction(bank) {
            @Override
            public void actionPerform(Component component) {
                lookupBank(bank);
            }
        });
        indirectCalcBank.removeAction(indirectCalcBank.getAction(PickerField.LookupAction.NAME));
        indirectCalcBank.addAction(new PickerField.LookupAction(indirectCalcBank) {
            @Override
            public void actionPerform(Component component) {
                lookupBank(indirectCalcBank);
            }
        });

        AppIntegrationConfig appIntegrationConfig = configuration.getConfigCached(AppIntegrationConfig.class);
        if (appIntegrationConfig.getEnabled()) {
            correspondentNo.setRequired(true);
            correspondentNo.setRequiredMessage(messages.getMessage(AccountFrame.class, "correspondentNoRequired"));
        }

        return this;
    }

    /**
     * Opens the Bank lookup with this frame as parent; withField makes the selected bank become
     * the value of the given picker.
     */
    private void lookupBank(LookupPickerField<Bank> field) {
        AppBeans.get(ScreenBuilders.class).lookup(Bank.class, this)
                .withField(field)
                .build()
                .show();
    }
}
