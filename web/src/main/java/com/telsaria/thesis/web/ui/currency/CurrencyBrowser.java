/*
 * Serves as the lookup and browse screen for currencies. Create and edit open their editors as
 * dialogs. An extra remove action refuses any removal whose selection contains the default
 * currency from DefaultEntityConfig. In that case it shows a warning instead of the usual
 * confirmation.
 */
package com.telsaria.thesis.web.ui.currency;

import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.Currency;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

public class CurrencyBrowser extends AbstractLookup {

    @Inject
    protected Table currenciesTable;

    @Inject
    protected ClientConfiguration configuration;

    @Inject
    protected DataService dataService;

    @Named("currenciesTable.create")
    protected CreateAction createCurrencyAction;

    @Named("currenciesTable.edit")
    protected EditAction editCurrencyAction;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // Both actions open their editors as dialogs over the list, not in a separate tab.
        createCurrencyAction.setOpenType(WindowManager.OpenType.DIALOG);
        editCurrencyAction.setOpenType(WindowManager.OpenType.DIALOG);

        currenciesTable.addAction(new ExtRemoveAction());
    }

    /**
     * The default currency is looked up from the cached configuration on every call rather than
     * kept in a field, so each removal attempt compares against the current setting.
     */
    protected Currency getDefaultCurrency() {
        return (configuration.getConfigCached(DefaultEntityConfig.class)).getCurrencyDefault();
    }


    protected class ExtRemoveAction extends RemoveAction {

        public ExtRemoveAction() {
            super(currenciesTable);
        }

        @Override
        protected void confirmAndRemove(final Set selected) {
            // The whole selection is scanned and one match is enough. For example, if the default
            // currency is one of three selected rows, none of the three is removed and no
            // confirmation dialog appears.
            Currency defaultCurrency = getDefaultCurrency();
            boolean tryToDeleteDefault = false;
            for (Object item : selected) {
                Currency currency = (Currency) item;
                if (currency.equals(defaultCurrency)) {
                    tryToDeleteDefault = true;
                    break;
                }
            }
            if (tryToDeleteDefault) {
                getFrame().showNotification(getMessage("deleteDefaultMessage"), Frame.NotificationType.WARNING);
            } else {
                super.confirmAndRemove(selected);
            }
        }
    }
}
