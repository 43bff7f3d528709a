/*
 * Carries signing data for a card: the card id, the names of the signed properties, a hash string
 * for the card and a map from attachment id to hash string. All fields start null, and each setter
 * returns the instance so a payload can be built in one chained expression.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CardSignDataPayload implements Serializable {

    protected UUID cardId;

    protected List<String> signedProperties;

    protected String cardHash;

    /**
     * Keys are attachment UUIDs. The map is stored as given, not copied.
     */
    protected Map<UUID, String> attachmentHashMap;

    public UUID getCardId() {
        return cardId;
    }

    public CardSignDataPayload setCardId(UUID cardId) {
        this.cardId = cardId;
        return this;
    }

    public List<String> getSignedProperties() {
        return signedProperties;
    }

    public CardSignDataPayload setSignedProperties(List<String> signedProperties) {
        this.signedProperties = signedProperties;
        return this;
    }

    public String getCardHash() {
        return cardHash;
    }

    public CardSignDataPayload setCardHash(String cardHash) {
        this.cardHash = cardHash;
        return this;
    }

    public Map<UUID, String> getAttachmentHashMap() {
        return attachmentHashMap;
    }

    public CardSignDataPayload setAttachmentHashMap(Map<UUID, String> attachmentHashMap) {
        this.attachmentHashMap = attachmentHashMap;
        return this;
    }
}
