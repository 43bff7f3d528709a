/*
 * Turns a mobile client's card-sync JSON body into a CardsSyncRequest. deserialize reads the whole
 * value as a tree, requires four top-level keys ("last_change_date", "folders",
 * "important_card_ids", "unattached_card_ids") and fills the request in that order. Any failure
 * inside, including a bad UUID or date, is caught at the end and rethrown as
 * HttpMessageNotReadableException. getType tells callers which class this deserializer produces.
 */
package com.telsaria.thesis.mobile.rest.json.adapters;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.gson.JsonParseException;
import com.telsaria.thesis.core.app.mobile.rest.dto.sync.CardsSyncRequest;
import com.telsaria.thesis.mobile.rest.json.adapters.helper.JsonAdapterHelper;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.http.converter.HttpMessageNotReadableException;

/**
 * For REST
 *
 */

@ManagedBean(CardSyncRequestJsonAdapter.NAME)
public class CardSyncRequestJsonAdapter implements JacksonDeserializer {

    public static final String NAME = "thesis_cardSyncRequestJsonAdapter";

    /**
     * Supplies parseDate for the "last_change_date" text; the date format is whatever that helper
     * accepts.
     */
    @Inject protected JsonAdapterHelper jsonAdapterHelper;

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctx) throws JsonParseException, IOException {
        try {
            ObjectCodec objectCodec = p.getCodec();
            // Reads the complete JSON value from the parser in one step, so every later check
            // works on the tree and not on the token stream.
            TreeNode treeNode = objectCodec.readTree(p);

            // A top-level array or scalar is rejected here, before any key lookup.
            if (!treeNode.isObject()) {
                throw new JsonParseException("Card synchronization request must contain json object");
            }
            TreeNode lastChangeDateNode = treeNode.get("last_change_date");
            if (lastChangeDateNode == null) {
                throw new JsonParseException("Card sync request doesn't contain 'last_change_date' field");
            } else {
                // asText() gives the node's text form, so a numeric date value is also passed to
                // the helper as a string.
                String lastChangeDateString = ((JsonNode) lastChangeDateNode).asText();
                Date lastChangeDate;
                try {
                    lastChangeDate = jsonAdapterHelper.parseDate(lastChangeDateString);
                } catch (Exception e) {
                    // The helper's own exception is replaced by a short message, and the outer
                    // catch then wraps this one as well.
                    throw new JsonParseException("Unable to parse a last change date");
                }
                CardsSyncRequest cardsSyncRequest = new CardsSyncRequest();
                cardsSyncRequest.setLastChangeDate(lastChangeDate);

                TreeNode foldersNode = treeNode.get("folders");
                if (foldersNode == null) {
                    throw new JsonParseException("Card sync request doesn't contain 'folders' array");
                } else {
                    // The key must be present, but a non-array value, such as an object, is
                    // skipped without error and leaves the folder map empty.
                    if (foldersNode.isArray()) {
                        for (int i = 0; i < foldersNode.size() ; i++) {
                            TreeNode folderNode = foldersNode.get(i);
                            // A folder element that is not an object yields no "id" here and fails
                            // with the message below.
                            JsonNode idNode = (JsonNode) folderNode.get("id");

                            if (idNode == null) {
                                throw new JsonParseException("Folder node should contain 'id' field");
                            } else {
                                String folderIdString = idNode.asText();
                                // UUID.fromString throws IllegalArgumentException for text not in
                                // UUID form; the outer catch turns that into
                                // HttpMessageNotReadableException.
                                UUID folderId = UUID.fromString(folderIdString);

                                TreeNode cardIdsNode = folderNode.get("card_ids");
                                if (cardIdsNode == null) {
                                    throw new JsonParseException("Folder node should contain 'card_ids' array");
                                } else {
                                    List<UUID> cardIds = Lists.newArrayList();
                                    // A non-array "card_ids" still records the folder, with an
                                    // empty list of card ids.
                                    if (cardIdsNode.isArray()) {
                                        for (int j = 0; j < cardIdsNode.size(); j++) {
                                            cardIds.add(UUID.fromString(((JsonNode) cardIdsNode.get(j)).asText()));
                                        }
                                    }
                                    // For example, {"id": A, "card_ids": [B, C]} stores the list
                                    // [B, C] under folder id A.
                                    cardsSyncRequest.getCardIdsInMobileClientFolder().put(folderId, cardIds);
                                }
                            }
                        }
                    }
                }
                TreeNode importantCardIdsNode = treeNode.get("important_card_ids");
                if (importantCardIdsNode == null) {
                    throw new JsonParseException("Card sync request doesn't contain 'important_card_ids' array");
                } else {
                    // As with "folders", the key is required but a non-array value adds no ids.
                    if (importantCardIdsNode.isArray()) {
                        for (int i = 0; i < importantCardIdsNode.size() ; i++) {
                            cardsSyncRequest.getImportantCardIds().add(UUID.fromString(((JsonNode) importantCardIdsNode.get(i)).asText()));
                        }
                    }
                }
                TreeNode unattachedCardIdsNode = treeNode.get("unattached_card_ids");
                if (unattachedCardIdsNode == null) {
                    throw new JsonParseException("Card sync request doesn't contain 'unattached_card_ids' array");
                } else {
                    // Same rule: a missing key fails, while a non-array value leaves the list
                    // empty.
                    if (unattachedCardIdsNode.isArray()) {
                        for (int i = 0; i < unattachedCardIdsNode.size() ; i++) {
                            cardsSyncRequest.getUnattachedCardIds().add(UUID.fromString(((JsonNode) unattachedCardIdsNode.get(i)).asText()));
                        }
                    }
                }
                return cardsSyncRequest;
            }
        } catch (Exception e) {
            // The full stack trace of the cause goes into the message, so the real reason, such as
            // which check failed, stays visible.
            String message = "Unable to parse card sync request. Error is: " + ExceptionUtils.getStackTrace(e);
            throw new HttpMessageNotReadableException(message);
        }
    }

    @Override
    public Class getType() {
        // The raw class serves as the type key for the produced request object.
        return CardsSyncRequest.class;
    }
}
