/*
 * Shows attachment-open actions as a popup when a table cell is clicked, building them from the
 * clicked row's card.
 */
package com.telsaria.thesis.web.ui.task;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class AttachmentTableClickListener extends AttachmentMenuActionsCreator implements Table.CellClickListener {

    protected Table table;

    public AttachmentTableClickListener(Table table) {
        this.table = table;
    }

    @Override
    public void onClick(Entity item, String columnId) {
        // The clicked item is cast to Card, so the table must hold cards, and the column is
        // ignored. A null or empty list shows no popup.
        List<Action> actions = createAttachmentActions ((Card) item);
        if (CollectionUtils.isNotEmpty(actions)) {
            table.showCustomPopupActions(actions);
        }
    }
}
