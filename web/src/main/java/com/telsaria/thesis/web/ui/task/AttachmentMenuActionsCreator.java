/*
 * Builds menu actions that open a card's attachments. createAttachmentActions reloads the card and
 * keeps the entries returned by getLastOrMainVersion. It orders them with sortByMainAndDate and
 * turns each one that has a file into an open action. Subclasses hook this list into popups and
 * table clicks.
 */
package com.telsaria.thesis.web.ui.task;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.thesis.web.app.PreviewPopupAttachmentActionsBuilder;
import com.telsaria.thesis.web.ui.tools.CardAttachmentTools;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AttachmentMenuActionsCreator {

    protected PreviewPopupAttachmentActionsBuilder previewPopupAttachmentActionsBuilder;

    protected CardAttachmentTools cardAttachmentTools;

    public AttachmentMenuActionsCreator() {
        previewPopupAttachmentActionsBuilder = AppBeans.get(PreviewPopupAttachmentActionsBuilder.class);
        cardAttachmentTools = AppBeans.get(CardAttachmentTools.class);
    }

    /**
     * Returns null when the card reports no attachments, and an empty list when the reload finds
     * nothing or no attachment has a file. Otherwise it returns one action per file-bearing
     * attachment, in sorted order.
     */
    public List<Action> createAttachmentActions(Card card) {
        List<Action> actions = null;
        if (card.getHasAttachments()) {
            actions = new ArrayList<>();
            // Works on a freshly loaded copy, so the attachment list reflects stored data rather
            // than the instance passed in.
            Card currentCard = reloadCard(card);
            if (currentCard != null) {
                Map<UUID, CardAttachment> attachments = getUuidCardAttachmentMap(currentCard);
                if (!attachments.isEmpty()) {
                    final List<CardAttachment> sortedAttachments = cardAttachmentTools.sortByMainAndDate(attachments.values());
                    for (CardAttachment attachment : sortedAttachments) {
                        addOpenFileAction(attachment, actions);
                    }
                }
            }
        }

        return actions;
    }

    protected Map<UUID, CardAttachment> getUuidCardAttachmentMap(Card currentCard) {
        return cardAttachmentTools.getLastOrMainVersion(currentCard.getAttachments(), true);
    }

    protected void addOpenFileAction(CardAttachment attachment, List<Action> actions) {
        // Attachments without a file are skipped, so the action list can be shorter than the
        // attachment map.
        if (attachment != null && attachment.getFile() != null) {
            actions.add(previewPopupAttachmentActionsBuilder.createOpenAttachmentAction(attachment));
        }
    }

    protected Card reloadCard(Card card) {
        // Loads by the card's own class and id with the "edit" view; a null result means the card
        // was not found and no actions are added.
        LoadContext<? extends Card> ctx = new LoadContext(card.getClass()).setId(card.getId())
                .setView("edit");
        DataService ds = AppBeans.get("cuba_DataService");
        return (Card) ds.load(ctx);
    }
}
