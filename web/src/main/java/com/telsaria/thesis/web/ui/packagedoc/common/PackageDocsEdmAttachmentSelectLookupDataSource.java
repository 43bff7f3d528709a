/*
 * Loads the attachments shown by the lookup. loadData takes the card from the refresh parameters
 * and fetches its attachments through the CardAttachmentTools bean with the "attach-browse" view.
 * It keeps the values of the map that getLastOrMainVersion returns, drops those whose type is in
 * the disabled list, and stores the rest in the datasource keyed by attachment UUID.
 */
package com.telsaria.thesis.web.ui.packagedoc.common;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.thesis.web.ui.tools.CardAttachmentTools;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PackageDocsEdmAttachmentSelectLookupDataSource extends CollectionDatasourceImpl<CardAttachment, UUID> {

    protected CardAttachmentTools cardAttachmentTools;

    @Override
    protected void loadData(Map<String, Object> params) {
        Card card = (Card) params.get("card");
        // The bean is looked up on every load and assigned to the field before it is used.
        cardAttachmentTools = (CardAttachmentTools) AppBeans.get("thesis_CardAttachmentTools");
        List<CardAttachment> attachments = cardAttachmentTools.getAttachmentByCard(card, "attach-browse");
        Map<UUID, CardAttachment> lastOrMainVersions = cardAttachmentTools.getLastOrMainVersion(attachments, true);
        // Only the values of the version map are filtered, so its keys play no part in what is
        // shown.
        List<CardAttachment> filteredAttachmentsList = cardAttachmentTools.filterByAttachType
                                                        (lastOrMainVersions.values(), getDisabledAttachmentTypes(), false);
        for(CardAttachment attachment : filteredAttachmentsList) {
            // Each entry is keyed by the attachment's own UUID, so two results with the same UUID
            // leave only the later one.
            data.put(attachment.getUuid(), attachment);
        }
    }

    /**
     * Builds a new list on each call, so a subclass can override this to change which attachment
     * types are hidden.
     */
    protected List<String> getDisabledAttachmentTypes() {
        return Lists.newArrayList("AttachmentType.outgoingFD",
                "AttachmentType.incomingFD",
                "AttachmentType.buyerTitle",
                "AttachmentType.signatureRejection",
                "AttachmentType.FDPrintForm",
                "AttachmentType.incomingBuyerTitle",
                "AttachmentType.incomingSignatureRejection",
                "AttachmentType.edmArchive"
        );
    }

}
