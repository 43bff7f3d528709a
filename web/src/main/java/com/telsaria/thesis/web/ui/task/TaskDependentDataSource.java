/*
 * Tree-table datasource whose tree is the set of dependents of the card currently selected in the
 * "cardDs" datasource. The tree is fetched from the CardService bean on every load. isCaption
 * always returns false and getCaption returns null.
 */
package com.telsaria.thesis.web.ui.task;

import com.telsaria.bali.datastruct.Tree;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.data.impl.AbstractTreeTableDatasource;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.workflow.core.entity.Card;

import java.util.Map;

public class TaskDependentDataSource extends AbstractTreeTableDatasource {

	private static final long serialVersionUID = -6176598894580562520L;

	@Override
	protected Tree loadTree(Map params) {
		// Needs a "cardDs" datasource in the same DsContext. Its current item is read at each
		// load.
		final Card card = (Card) getDsContext().get("cardDs").getItem();
		final CardService cardService = (CardService) AppBeans.get("docflow_CardService");
		return cardService.getCardDependents(card);
	}

	@Override
	public boolean isCaption(Object itemId) {
		return false;
	}

	@Override
	public String getCaption(Object itemId) {
		return null;
	}
}
