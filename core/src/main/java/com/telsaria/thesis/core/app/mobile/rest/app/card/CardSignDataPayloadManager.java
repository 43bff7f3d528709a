/*
 * Collects what a mobile client needs to sign a card: the card's signed properties, the card's
 * hash, and hashes of the attachments marked for signing. All hashes use one algorithm, either
 * requested or taken from configuration. The card is loaded and hashed inside a single
 * transaction. Failures surface as CardSignDataException carrying 400 for an unsupported algorithm
 * or 500 for anything else.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.thesis.core.app.SignatureWorker;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardSignDataPayload;
import com.telsaria.thesis.core.app.mobile.rest.exception.CardSignDataException;
import com.telsaria.thesis.core.config.MobileRestAPIConfig;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean(CardSignDataPayloadManager.NAME)
public class CardSignDataPayloadManager {
    public static final String NAME = "thesis_CardSignDataPayloadManager";

    @Inject
    protected Persistence persistence;

    @Inject
    protected SignatureWorker signatureWorker;

    @Inject
    protected Messages messages;

    protected Log log = LogFactory.getLog(CardSignDataPayloadManager.class);

    public CardSignDataPayload getSignDataPayload(UUID cardId, @Nullable String algorithmValue) throws CardSignDataException {
        if (StringUtils.isBlank(algorithmValue)) {
            // A null or blank algorithm falls back to the default configured in
            // MobileRestAPIConfig.
            algorithmValue = AppBeans.get(Configuration.class).getConfig(MobileRestAPIConfig.class).getCryptoProDefaultAlgorithmValue();
        }
        // Validated before any transaction is opened, so an unsupported algorithm is rejected with
        // status 400 without touching the database.
        if (!signatureWorker.isAlgorithmSupported(algorithmValue)) {
            log.error("Unsupported algorithm value: " + algorithmValue);
            throw new CardSignDataException(messages.getMessage(getClass(), "CardSignDataException.unsupportedAlgorithm"),
                    400);
        }
        CardSignDataPayload payload = null;
        Transaction tx = persistence.getTransaction();
        try {
            // A card that does not exist leaves payload null; the transaction still commits and
            // null is returned rather than an error.
            TsCard card = persistence.getEntityManager().find(TsCard.class, cardId, "edit");
            if (card != null) {
                payload = new CardSignDataPayload().setCardId(cardId)
                        .setSignedProperties(signatureWorker.getSignedProperties(card))
                        .setCardHash(signatureWorker.getHash(card, algorithmValue))
                        .setAttachmentHashMap(getAttachmentHashMap(card, algorithmValue));
            }
            tx.commit();
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new CardSignDataException(messages.getMessage(getClass(), "CardSignDataException.unexpectedError"),
                    500);
        } finally {
            tx.end();
        }
        return payload;
    }

    protected Map<UUID, String> getAttachmentHashMap(Card card, String algorithmValue) {
        Map<UUID, String> attachmentHashMap = new HashMap<>();
        // Each attachment is cast to ThesisCardAttachment; an attachment of another type throws,
        // which the caller reports as a 500. Only attachments whose sign flag is true are hashed,
        // with a null flag counting as false. Entries are keyed by attachment id.
        for (CardAttachment attachment : card.getAttachments()) {
            if (BooleanUtils.isTrue(((ThesisCardAttachment) attachment).getSign())) {
                attachmentHashMap.put(attachment.getId(), signatureWorker.getHash(attachment.getFile(), algorithmValue));
            }
        }
        return attachmentHashMap;
    }
}
