package com.telsaria.thesis.core.app.copy;

import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.List;

public interface CardCopyService {

    String NAME = "ts_CardCopyService";

    /**
     * Configuration name used when copying a card with the default settings.
     */
    String DEFAULT_CARD_COPY_CONFIG = "copyConfig_Card";

    /**
     * Copies all needed information from one card to another.
     *
     * @param sourceCard - card to copy information from
     * @param targetCard - card to copy information to
     * @param configName - name of configuration to use for copying
     * @param <T>        - type of copied cards
     * @return - card with copied information
     */
    <T extends TsCard> T copyCard(T sourceCard, T targetCard, String configName);

    /**
     * Creates new attachments for the list by copying existing ones. Also creates all versions for the copied attachments
     * @param attachments - list of attachments we need to copy
     * @param targetCard - card to which we need to attach new attachments
     * @return list of copied attachments
     */
    List<CardAttachment> cloneAttachmentsWithAllVersions(List<CardAttachment> attachments, Card targetCard);

    /**
     * Reloads the card for copying
     *
     * @param sourceCard   - original card
     * @param <T>          class of input card
     * @return reloaded card
     */
    <T extends TsCard> T reloadCardForCopy(T sourceCard);
}
