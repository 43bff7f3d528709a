/*
 * Reads a JSON object describing a change to one property of a card and builds a
 * CardPropertyChangeEvent from it. The whole body is first read as a tree, and the required keys
 * are checked. Next the optional ids are parsed, and the entity name is resolved to a metadata
 * class. The injected parser uses that class to convert both the changed value and the full
 * property_values object. Component states are bound by a separate snake-case mapper. I/O, parse
 * and argument failures all surface as HttpMessageNotReadableException.
 */
package com.telsaria.thesis.mobile.rest.json.adapters;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.google.common.collect.Maps;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardPropertyChangeEvent;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.ChangeEventOperation;
import com.telsaria.thesis.core.app.mobile.rest.dto.state.PropertyComponentState;
import com.telsaria.thesis.mobile.rest.json.parser.JsonPropertiesParser;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.http.converter.HttpMessageNotReadableException;

@ManagedBean(CardChangeEventJsonAdapter.NAME)
public class CardChangeEventJsonAdapter implements JacksonDeserializer<CardPropertyChangeEvent> {

    public static final String NAME = "thesis_cardChangeEventJsonAdapter";

    @Inject
    protected JsonPropertiesParser jsonPropertiesParser;

    @Override
    public CardPropertyChangeEvent deserialize(JsonParser parser,
                                               DeserializationContext ctxt) {
        try {
            // Reading the whole tree up front lets fields be fetched by key in any order instead
            // of following the stream.
            ObjectCodec objectCodec = parser.getCodec();
            JsonNode rootNode = objectCodec.readTree(parser);

            // Arrays and scalars are rejected here. Otherwise every get by key would return null,
            // and the error would wrongly name the first required field.
            if(!rootNode.isObject()){
                throw new JsonParseException(parser, "Card property change event must contain json object");
            }

            // Required means the key exists, so an explicit JSON null still passes. Only item_id
            // and operation may be absent.
            JsonNode entityNameNode = getRequiredNode(parser, rootNode, "entity_name");
            JsonNode changedPropertyNode = getRequiredNode(parser, rootNode, "changed_property");
            JsonNode itemIdNode = rootNode.get("item_id");
            JsonNode operationIdNode = rootNode.get("operation");
            JsonNode changedPropertyValueNode = getRequiredNode(parser, rootNode, "value");
            JsonNode cardIdNode = getRequiredNode(parser, rootNode, "card_id");
            JsonNode componentStatesNode = getRequiredNode(parser, rootNode, "component_states");
            JsonNode propertyValuesNode = getRequiredNode(parser, rootNode, "property_values");

            CardPropertyChangeEvent changeEvent = createChangeEvent();
            changeEvent.setEntityName(entityNameNode.asText());
            changeEvent.setChangedProperty(changedPropertyNode.asText());

            // An absent, null, empty or blank item_id leaves itemId unset. Any other text must be
            // a UUID: "abc" makes UUID.fromString throw IllegalArgumentException, which the catch
            // below converts.
            if(itemIdNode != null) {
                String itemIdString = itemIdNode.isNull() ? null : itemIdNode.asText();
                if (StringUtils.isNotBlank(itemIdString)) {
                    changeEvent.setItemId(UUID.fromString(itemIdString));
                }
            }

            // Follows the same rules as item_id: a non-blank id is handed to
            // ChangeEventOperation.fromId.
            if(operationIdNode != null) {
                String operationIdString = operationIdNode.isNull() ? null : operationIdNode.asText();
                if (StringUtils.isNotBlank(operationIdString)) {
                    changeEvent.setOperation(ChangeEventOperation.fromId(operationIdString));
                }
            }

            // The entity name must already be set on the event, because the class is looked up
            // from it. The same metaClass is reused for property_values below.
            MetaClass metaClass = AppBeans.get(Metadata.class).getClass(changeEvent.getEntityName());
            changeEvent.setNewValue(jsonPropertiesParser.parsePropertyValue(parser,
                    metaClass,
                    changeEvent.getChangedProperty(),
                    changedPropertyValueNode,
                    false));

            // card_id must be present but may be null or blank, in which case cardId stays unset.
            String cardIdString = cardIdNode.isNull() ? null : cardIdNode.asText();
            if (StringUtils.isNotBlank(cardIdString)) {
                changeEvent.setCardId(UUID.fromString(cardIdString));
            }

            // With snake case, JSON keys such as "some_field" bind to camel-case properties.
            // Turning off unknown-property failure lets extra keys in a component state be
            // ignored.
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            List<PropertyComponentState> componentStates = objectMapper.convertValue(componentStatesNode, new TypeReference<List<PropertyComponentState>>() {
            });

            // A null or empty list leaves componentStates untouched. States are keyed by name, so
            // a later entry with a duplicate name replaces an earlier one.
            if (CollectionUtils.isNotEmpty(componentStates)) {
                Map<String, PropertyComponentState> componentStateMap = Maps.newHashMap();
                for (PropertyComponentState componentState : componentStates) {
                    componentStateMap.put(componentState.getName(), componentState);
                }
                changeEvent.setComponentStates(componentStateMap);
            }

            changeEvent.setPropertyValues(jsonPropertiesParser.parseProperties(parser, metaClass, propertyValuesNode, false));

            return changeEvent;
        }
        catch (IllegalArgumentException | IOException e){
            String message = "Unable to parse card sync request. Error is: " + ExceptionUtils.getStackTrace(e);
            throw new HttpMessageNotReadableException(message);
        }

    }

    /**
     * Subclasses can override this to return a subtype; every field is then filled on that
     * instance.
     */
    protected CardPropertyChangeEvent createChangeEvent() {
        return new CardPropertyChangeEvent();
    }


    @Override
    public Class<CardPropertyChangeEvent> getType() {
        return CardPropertyChangeEvent.class;
    }

    /**
     * The check is on key presence only, so a JSON null node is returned rather than rejected.
     */
    protected JsonNode getRequiredNode(JsonParser parser, JsonNode rootNode, String nodeName) throws JsonParseException {
        JsonNode node = rootNode.get(nodeName);
        if(node == null){
            throw new JsonParseException(parser, "Card property change event must contain '" + nodeName + "' field");
        }
        return node;
    }
}
