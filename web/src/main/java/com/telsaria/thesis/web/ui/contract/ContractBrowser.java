/*
 * Lists contracts by reusing the simple document browser: it sets the contract entity name, turns
 * off sorting for the paymentConditions column, and wraps the create-from-template action so that
 * the new card's currency is reloaded before being set on it.
 */
package com.telsaria.thesis.web.ui.contract;

import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Currency;
import com.telsaria.thesis.web.ui.common.actions.CreateDocFromTemplateAction;
import com.telsaria.thesis.web.ui.simpledoc.SimpleDocBrowser;

import java.util.Map;

public class ContractBrowser<T extends Contract> extends SimpleDocBrowser<T> {
    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Assigned after super.init, so this value is the one in effect once initialization
        // returns.
        entityName = "df$Contract";
    }

    @Override
    protected void disableSortingForColumns() {
        super.disableSortingForColumns();
        disableSortingIfColumnExists("paymentConditions");
    }

    @Override
    protected Action createCreateDocFromTemplateAction() {
        return new CreateDocFromTemplateAction<T>(this) {
            @Override
            public void actionPerform(Component component) {
                super.actionPerform(component);
                // When the base action leaves no card, nothing more is done.
                if (card != null) {
                    Currency currency = card.getCurrency();
                    // The currency taken from the template is reloaded with the local view and
                    // written back; a null currency is written back as null.
                    if (currency != null)
                        currency = getDsContext().getDataSupplier().reload(currency, View.LOCAL);
                    card.setCurrency(currency);
                }
            }
        };
    }
}
