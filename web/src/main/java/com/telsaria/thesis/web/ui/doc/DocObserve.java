/*
 * Restricted document browser: it keeps only the edit, system info and link table actions, locks
 * the details split, and never saves settings. It warns when fewer documents load than ids were
 * passed in.
 */
package com.telsaria.thesis.web.ui.doc;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.thesis.core.entity.Doc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocObserve<T extends Doc> extends DocBrowser<T> {

    /**
     * Stays 0 when no ids param is given, so the warning in ready never shows.
     */
    protected int numberOfDocuments = 0;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        if (params.get("ids") != null) {
            numberOfDocuments = ((List) params.get("ids")).size();
        }
    }

    @Override
    public void ready() {
        // Iterates over a copy because actions are removed from the table's collection inside the
        // loop.
        for (Action action : new ArrayList<>(cardsTable.getActions())) {
            if (!EditAction.ACTION_ID.equals(action.getId()) && !"showSystemInfo".equals(action.getId()) && !"showLink".equals(action.getId())) {
                cardsTable.removeAction(action);
            }
        }
        // For example, 5 ids passed but 3 items loaded triggers the dialog.
        if (getCardDs().getItemIds().size() < numberOfDocuments) {
            showOptionDialog(
                    messages.getMainMessage("dialogs.Attention"),
                    getMessage("docObserve.constraints"),
                    Frame.MessageType.CONFIRMATION_HTML,
                    new Action[] {new DialogAction(DialogAction.Type.OK)}
            );
        }
    }

    @Override
    protected void initCardDetailsFunctionality() {
        split.setSplitPosition(100);
        split.setLocked(true);
    }

    @Override
    public void saveSettings() {
    }
}
