/*
 * Read-only archive variant of the account document browser. After the parent initialises, it
 * hides the create, edit, remove, save-as-template and create-document actions of the cards table
 * and hides the create button.
 */
package com.telsaria.thesis.web.ui.archive;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.ActionsHolder;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.web.ui.accountdoc.AccountDocBrowser;

import java.util.Map;

public class ArchiveAccountDocBrowser<T extends AccountDoc> extends AccountDocBrowser<T> {

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        hideAction(cardsTable, "create");
        hideAction(cardsTable, "edit");
        hideAction(cardsTable, "remove");
        hideAction(cardsTable, "saveAsTemplate");
        hideAction(cardsTable, "createDoc");

        createButton.setVisible(false);
    }

    /**
     * Ids the table does not have are ignored, so any of the five may be absent.
     */
    protected void hideAction(ActionsHolder actionsHolder, String id) {
        Action action = actionsHolder.getAction(id);

        if (action != null) {
            action.setVisible(false);
        }
    }
}
