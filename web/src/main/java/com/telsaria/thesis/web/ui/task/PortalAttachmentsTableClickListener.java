/*
 * Restricts a card's attachment table to attachments that carry a portal publish state other than
 * "U", keeping only the latest version of each. getUuidCardAttachmentMap casts the card to
 * SimpleDoc, filters it through getPortalAttachments and passes the list to
 * cardAttachmentTools.getLastVersion. Cards are reloaded with a portal-specific view.
 */
package com.telsaria.thesis.web.ui.task;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PortalAttachmentsTableClickListener extends AttachmentTableClickListener {

    public PortalAttachmentsTableClickListener(Table table) {
        super(table);
    }

    @Override
    protected Map<UUID, CardAttachment> getUuidCardAttachmentMap(Card currentCard) {
        return cardAttachmentTools.getLastVersion(getPortalAttachments((SimpleDoc) currentCard));
    }

    /**
     * Returns null, not an empty list, when the card reports no attachments. Entries that are not
     * ThesisCardAttachment, or that have no publish state, are dropped.
     */
    protected List<CardAttachment> getPortalAttachments(SimpleDoc currentCard) {
        if (currentCard.getHasAttachments()) {
            List<CardAttachment> result = new ArrayList<>();
            for (CardAttachment attachment : currentCard.getAttachments()) {
                if (attachment instanceof ThesisCardAttachment) {
                    ThesisCardAttachment thesisCardAttachment = (ThesisCardAttachment) attachment;

                    if (null != thesisCardAttachment.getPortalPublishState() &&
                            !"U".equals(thesisCardAttachment.getPortalPublishState().getId())) {
                        result.add(thesisCardAttachment);
                    }
                }
            }
            return result;
        }
        return null;
    }

    @Override
    protected Card reloadCard(Card card) {
        // The raw LoadContext is built on the card's runtime class, so a subclass reloads as
        // itself with the "portal-integration-attachments" view.
        LoadContext<? extends Card> ctx = new LoadContext(card.getClass());
        ctx.setId(card.getId()).setView("portal-integration-attachments");
        return AppBeans.get(DataService.class).load(ctx);
    }
}
