/*
 * Editor screen for an account that works through an embedded account frame. When an item is set,
 * the frame is found by its id and initialised, and a listener is attached that copies the chosen
 * bank's correspondent account into the correspondent number field. Focus then moves to the
 * account number field and the integration state label is refreshed. The frame has to be looked up
 * first because both fields are read from it.
 */
package com.telsaria.thesis.web.ui.account;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.web.gui.components.WebTextField;
import com.telsaria.thesis.core.entity.Bank;
import com.telsaria.thesis.web.ui.tools.AppIntegrationTools;
import com.telsaria.thesis.web.util.ThesisWindowsHelper;

import javax.inject.Inject;

public class AccountEditor extends AbstractEditor {

    @Inject
    protected AppIntegrationTools integrationTools;

    private WebTextField correspondentNo;
    private AccountFrame accountFrame;

    private static final String ACCOUNT_FRAME = "accountFrame";
    private static final String BANK_FIELD = "bank";
    private static final String CORRESPONDENT_NUM_FIELD = "correspondentNo";
    private static final String BANK_VIEWS_NAME = "browse";

    /**
     * Order matters here: the superclass must set the item before the label update reads it back
     * through getItem.
     */
    @Override
    public void setItem(Entity item) {
        super.setItem(item);

        initAccountFrame();
        setCorrespondentNoFromBank();

        if (accountFrame.getComponent("no") != null) {
            accountFrame.getComponentNN("no").requestFocus();
        }

        integrationTools.updateIntegrationStateLabel(getItem(), (Label) getComponent("accountFrame.integrationStateLabel"));
    }

    /**
     * Nothing happens if either field is missing from the frame. Otherwise every bank change
     * overwrites the correspondent number, and clearing the bank clears it too.
     */
    private void setCorrespondentNoFromBank() {
        if (accountFrame == null)
            initAccountFrame();
        
        LookupPickerField<Bank> bank = (LookupPickerField<Bank>) accountFrame.getComponent(BANK_FIELD);
        correspondentNo = (WebTextField) accountFrame.getComponent(CORRESPONDENT_NUM_FIELD);

        if(bank != null && correspondentNo != null)
            bank.addValueChangeListener(e -> {
                Bank value = e.getValue();
                if (value == null) {
                    correspondentNo.setValue(null);
                } else {
                    String correspondentAccount = getBankDataFields(value);
                    correspondentNo.setValue(correspondentAccount);
                }
            });
    }

    /**
     * Reloads the bank with the browse view so the correspondent account comes from stored data.
     * Returns null if the reload yields nothing.
     */
    private String getBankDataFields(Bank bank) {
        String correspondentAccount = null;
        Bank bankData = accountFrame.getDsContext().getDataSupplier()
                .reload(bank, BANK_VIEWS_NAME);
        if (bankData != null) {
            correspondentAccount = bankData.getCorAccount();
        }
        return correspondentAccount;
    }

    private void initAccountFrame() {
        accountFrame = (AccountFrame) ThesisWindowsHelper.getFrameById(this, ACCOUNT_FRAME);
        if (accountFrame != null)
            accountFrame.init();
    }
}
