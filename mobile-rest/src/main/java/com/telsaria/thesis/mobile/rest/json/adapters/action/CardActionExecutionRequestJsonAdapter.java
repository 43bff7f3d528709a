/*
 * Turns a mobile client's card-action JSON into a CardActionExecutionRequest. The root must be an
 * object carrying the card snapshot, action_id, entity_name and action_parameters. The card is
 * kept as a JSON string, and its id is pulled from that string. The entity name is resolved to a
 * MetaClass. The parameters are handed to whichever registered MobileClientCardActionParser lists
 * the action id. Top-level sync_id and skip_concurrent_modification_check win over the values the
 * chosen parser read from the parameters.
 */
package com.telsaria.thesis.mobile.rest.json.adapters.action;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.CardActionExecutionRequest;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.MobileClientCardAction;
import com.telsaria.thesis.core.config.MobileRestAPIConfig;
import com.telsaria.thesis.mobile.rest.json.adapters.JacksonDeserializer;
import com.telsaria.thesis.mobile.rest.json.adapters.helper.JsonAdapterHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean(CardActionExecutionRequestJsonAdapter.NAME)
public class CardActionExecutionRequestJsonAdapter implements JacksonDeserializer<CardActionExecutionRequest> {

    public static final String NAME = "thesis_cardActionExecutionRequestJsonAdapter";

    @Inject
    protected Metadata metadata;

    @Inject
    protected JsonAdapterHelper jsonAdapterHelper;

    @Inject
    protected MobileRestAPIConfig mobileRestAPIConfig;

    protected Log log = LogFactory.getLog(CardActionExecutionRequestJsonAdapter.class);

    @Override
    public CardActionExecutionRequest deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        CardActionExecutionRequest request = new CardActionExecutionRequest();

        // The codec builds a whole tree from the parser, so later lookups are plain node reads
        // rather than streaming tokens.
        TreeNode rootNode = p.getCodec().readTree(p);

        if (!rootNode.isObject()) {
            throw new IllegalArgumentException("Card action request must be of json object type");
        }

        // The card string is built and its id extracted before the required fields are checked. A
        // request without a card gets an empty string here and a null card id.
        String cardJsonString = getCardJsonString(rootNode);
        request.setCardJson(cardJsonString);

        UUID cardId = getCardId(cardJsonString);
        request.setCardId(cardId);

        String actionId = jsonAdapterHelper.getRequiredStringNodeValue(rootNode, "action_id");
        String entityName = jsonAdapterHelper.getRequiredStringNodeValue(rootNode, "entity_name");
        // An unknown entity name yields null rather than an exception, which the next check turns
        // into an IllegalArgumentException.
        MetaClass metaClass = metadata.getClass(entityName);

        if (metaClass == null) {
            throw new IllegalArgumentException("Specified entity name is invalid");
        }

        // Only presence is checked. Whether the node is an object is left to the action parser.
        TreeNode parametersNode = rootNode.get("action_parameters");

        if (parametersNode == null) {
            throw new IllegalArgumentException("Request should contain action parameters");
        }

        // The same JsonParser is passed on so parsers can raise JsonParseException tied to this
        // input.
        MobileClientCardAction action = parseAction(metaClass, actionId, parametersNode, p);
        request.setAction(action);
        TreeNode syncIdNode = rootNode.get("sync_id");
        // The cast assumes the codec produces JsonNode trees. A present but malformed sync_id
        // makes UUID.fromString throw, instead of falling back to the action's value.
        request.setSyncId(syncIdNode != null ? UUID.fromString(((JsonNode) syncIdNode).asText()) : action.getSyncId());
        TreeNode skipModificationCheckNode = rootNode.get("skip_concurrent_modification_check");
        // asBoolean gives false for values it cannot read as a boolean. So a present but odd value
        // disables the flag rather than deferring to the action.
        request.setSkipConcurrentModificationCheck(skipModificationCheckNode != null ? ((JsonNode) skipModificationCheckNode).asBoolean() : action.isSkipConcurrentModificationCheck());

        return request;
    }

    /**
     * Reads the card subtree and writes it back out as compact JSON text. The result feeds both
     * setCardJson and the id search in getCardId.
     */
    protected String getCardJsonString(TreeNode rootNode) throws JsonProcessingException {
        TreeNode cardNode = rootNode.get("card");
        if (cardNode == null) {
            return "";
        }
        // A fresh mapper is created on each call, with the date format taken from the mobile REST
        // config.
        ObjectMapper mapper = new ObjectMapper();
        mapper.setDateFormat(new SimpleDateFormat(mobileRestAPIConfig.getDateFormat()));
        return mapper.writeValueAsString(cardNode);
    }

    // Takes the first "id" property holding a UUID value in the card json
    protected UUID getCardId(String cardJsonString) {
        // The pattern accepts only lowercase hex in canonical 8-4-4-4-12 form. A card with
        // "id":"1234abcd-0000-1111-2222-333344445555" yields that UUID, while the same value in
        // uppercase yields null. It may also match an "id" inside a nested object if that comes
        // first in the text.
        Pattern cardIdPattern = Pattern.compile("\"id\"\\s*:\\s*\"([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})\"");
        Matcher matcher = cardIdPattern.matcher(cardJsonString);
        if (matcher.find()) {
            return UUID.fromString(matcher.group(1));
        } else {
            return null;
        }
    }

    @Override
    public Class<CardActionExecutionRequest> getType() {
        return CardActionExecutionRequest.class;
    }

    protected MobileClientCardAction parseAction(MetaClass metaClass, String actionId, TreeNode parametersNode, JsonParser parser) throws JsonProcessingException {
        // Every bean implementing the parser interface is looked up on each call. The first one
        // whose id list contains the action id wins, so if two parsers claimed the same id, the
        // map's iteration order would decide.
        Map<String, MobileClientCardActionParser> builders = AppBeans.getAll(MobileClientCardActionParser.class);
        for (MobileClientCardActionParser cardActionParser : builders.values()) {
            if (cardActionParser.getSupportedActionIds().contains(actionId)) {
                return cardActionParser.parseAction(parser, parametersNode, metaClass, actionId);
            }
        }
        // Reached when no registered parser lists the id, including a null or misspelled
        // action_id.
        throw new IllegalArgumentException(String.format("Action with id '%s' isn't supported", actionId));
    }
}
