/*
 * Supplies a tree table with the correspondence history of the document held by the cardDs
 * datasource, as built by CardService.
 */
package com.telsaria.thesis.web.ui.correspondencehistory;

import com.telsaria.bali.datastruct.Tree;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.data.impl.AbstractTreeTableDatasource;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.thesis.core.entity.Doc;

import java.util.Map;

public class CorrespondenceHistoryDatasource extends AbstractTreeTableDatasource {

    @Override
    protected Tree loadTree(Map params) {
        // Assumes cardDs is present in the context; its current item, possibly null, is passed to
        // the service unchanged.
        Doc doc = (Doc) getDsContext().get("cardDs").getItem();
        CardService cardService = AppBeans.get(CardService.class);
        return cardService.getCorrespondenceHistory(doc);
    }
}
