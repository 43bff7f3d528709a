package com.telsaria.thesis.core.app.copy;

import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.List;

/**
 * Copies card fields and attachment version chains onto another card.
 */
public interface CardCopyAPI {

    String NAME = "ts_CardCopyAPI";

    /**
     * Copy card generic fields, using copy config
     * @param cardFrom      card entity to copy from
     * @param cardTo        card entity to copy to
     * @param configBeanName  EntityCopyConfig bean name
     */
    <T extends TsCard> T copyCard(T cardFrom, T cardTo, String configBeanName);

    /**
     * creates copies of CardAttachment entities together with associated Attachments for all document versions
     * by creating Attachment copies and updates versionOf references of CardAttachment's for these copies
     * @param attachments list of attachments under copying
     * @param card card under copying
     * @return list of created CardAttachment copies
     */
    List<CardAttachment> cloneAttachmentsWithAllVersions(List<CardAttachment> attachments, Card card);
}
