/*
 * Fills a grouping datasource with attachments taken from the card hierarchy of the card passed in
 * params, in the order that CardService's hierarchy list gives. Each node's card is reloaded
 * through this datasource's data supplier, and cards that load as null are skipped. Attachment
 * types whose codes appear in the optional "exclTypes" list are filtered out in the query.
 */
package com.telsaria.thesis.web.ui.common.attachments;

import com.telsaria.bali.datastruct.Node;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.impl.GroupDatasourceImpl;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;

public class SubCardAttachmentsDatasource extends GroupDatasourceImpl<CardAttachment, UUID> {

    protected void loadData(Map<String, Object> params) {
        Card card = (Card) params.get("card");
        // Optional; null or empty means no type is excluded.
        List<String> exclTypes = (List) params.get("exclTypes");
        CardService cardService = AppBeans.get("docflow_CardService");
        Iterator nodeIterator = cardService.getCardHierarchy(card).toList().iterator();
        // Checked before it is set, so the current card's own attachments are never added;
        // hierarchy [P, C, S1, S2] with card C yields the attachments of S1 and S2.
        boolean isCurrentCardFound = false;
        // collects non-version attachments of the cards that follow the current card in the hierarchy
        while (nodeIterator.hasNext()) {
            // A null result fails both branches, since card.equals(null) is false.
            Card c = reloadCardWithSecurityConstraint((Card) ((Node) nodeIterator.next()).getData());
            if (isCurrentCardFound && c != null) {
                for (CardAttachment attachment : getCardAttachments(c, exclTypes)) {
                    if (attachment.getVersionOf() == null) {
                        // Keyed by id, so an attachment met twice is stored once.
                        data.put(attachment.getId(), attachment);
                    }
                }
            } else if (card.equals(c)) {
                isCurrentCardFound = true;
            }
        }
    }

    private Card reloadCardWithSecurityConstraint(Card c) {
        DataSupplier service = getDataSupplier();
        LoadContext<Card> ctx = new LoadContext(c.getMetaClass());
        ctx.setId(c.getId());
        return service.load(ctx);
    }

    protected List<CardAttachment> getCardAttachments(Card card, List<String> exclTypes) {
        LoadContext lc = new LoadContext(CardAttachment.class);
        String queryString = "select ca from wf$CardAttachment ca where ca.card.id = :card";
        // The clause and its parameter are added under the same condition; changing one without
        // the other leaves the query's parameters out of step.
        if (CollectionUtils.isNotEmpty(exclTypes)) {
            queryString = queryString + " and ca.attachType.code not in :exclTypes";
        }
        LoadContext.Query q = lc.setQueryString(queryString);
        q.setParameter("card", card.getUuid());
        if (CollectionUtils.isNotEmpty(exclTypes)) {
            q.setParameter("exclTypes", exclTypes);
        }
        // Attachments are loaded with the "attach-browse" view.
        lc.setView("attach-browse");
        return getDataSupplier().loadList(lc);
    }
}
