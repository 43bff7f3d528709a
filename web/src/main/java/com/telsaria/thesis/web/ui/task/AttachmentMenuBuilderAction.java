/*
 * Fills a popup button with attachment-open actions each time its popup is shown, reusing the
 * action building of AttachmentMenuActionsCreator for the card given at construction.
 */
package com.telsaria.thesis.web.ui.task;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.web.widgets.addons.popupbutton.PopupButton;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class AttachmentMenuBuilderAction extends AttachmentMenuActionsCreator implements PopupButton.PopupVisibilityListener {

    protected Card card;

    protected com.telsaria.cuba.gui.components.PopupButton popupButton;

    public AttachmentMenuBuilderAction(Card card, com.telsaria.cuba.gui.components.PopupButton popupButton) {
        this.card = card;
        this.popupButton = popupButton;
    }

    @Override
    public void popupVisibilityChange(PopupButton.PopupVisibilityEvent event) {
        // Only the opening event rebuilds the menu; hiding the popup does nothing.
        if (popupButton != null && event.isPopupVisible()) {
            // Old entries are cleared first so actions don't pile up across openings, and the card
            // is reloaded each time so the menu follows its current attachments.
            popupButton.removeAllActions();
            if (card != null) {
                List<Action> actions = createAttachmentActions(card);
                if (CollectionUtils.isNotEmpty(actions)) {
                    for (Action action : actions) {
                        popupButton.addAction(action);
                    }
                }
            }
        }
    }
}
