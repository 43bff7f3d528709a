/*
 * Sets up a lookup screen of card types by adding create, edit and refresh actions to the dtTable
 * table; create and edit open in the current tab. Creation is disabled when
 * getCardTypesWithoutCategory returns nothing. That is the same list the editor uses for its type
 * options, so a new card type would have no type to pick.
 */
package com.telsaria.thesis.web.ui.cardtype;

import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.RefreshAction;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.app.CardTypeService;

import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

public class CardTypeBrowser extends AbstractLookup {

    @Inject
    protected WindowConfig windowConfig;
    @Inject
    protected CardTypeService cardTypeService;
    @Inject
    protected CollectionDatasource cardTypeDs;
    @Inject
    protected Security security;
    @Inject
    protected Button createButton;

    @Override
    public void init(Map<String, Object> params) {
        Table table = (Table) getComponent("dtTable");
        table.addAction(new CreateAction(table, WindowManager.OpenType.THIS_TAB));
        table.addAction(new EditAction(table, WindowManager.OpenType.THIS_TAB));
        table.addAction(new RefreshAction(table));

        // CollectionUtils.isEmpty treats a null result and an empty collection alike, and both
        // disable the create action.
        if (CollectionUtils.isEmpty(cardTypeService.getCardTypesWithoutCategory())) {
            table.getAction("create").setEnabled(false);
        }
    }
}
