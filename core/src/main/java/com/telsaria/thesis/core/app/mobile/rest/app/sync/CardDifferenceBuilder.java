/*
 * Compares a card as the server sees it with the card JSON a mobile client sent, and records what
 * differs. build turns the card into the same payload form the client holds. It then runs three
 * passes over the JSON, each writing into one shared CardDifference: properties matched by name,
 * attachments by id, and comments by id. Property comparison branches on cardinality and value
 * kind, and it reaches into composed entities by recursing through isCardPropertyChanged. The
 * result carries both the difference and the payload it was computed from.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.sync;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.telsaria.thesis.core.app.mobile.rest.app.card.CardPayloadManager;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardCommentPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.sync.CardDifference;
import com.telsaria.thesis.core.app.mobile.rest.dto.type.EntityPropertyType;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.CardPropertyValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.CollectionPropertyValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.EntityPropertyValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.PrimitivePropertyValue;
import com.telsaria.thesis.core.enums.CardCommentType;
import com.telsaria.thesis.core.enums.MobileClientPropertyCardinality;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.GsonJsonProvider;
import com.jayway.jsonpath.spi.mapper.GsonMappingProvider;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component(CardDifferenceBuilder.NAME)
public class CardDifferenceBuilder {
    public static final String NAME = "thesis_cardDifferenceBuilder";

    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;

    @Inject
    protected CardPayloadManager cardPayloadManager;

    /**
     * Both arguments are required: a null card or a blank JSON string fails before any work. The
     * payload is computed once and shared by all three passes, so they compare against the same
     * snapshot.
     */
    public CardDifferenceResult build(Card card, String cardJson) {
        Preconditions.checkNotNull(card, "Card shouldn't be null");
        Preconditions.checkArgument(StringUtils.isNotBlank(cardJson), "Card json shouldn't be empty");
        CardDifference cardDifference = new CardDifference();

        // payload card, which is same as card on mobile client
        List<CardPayload> cardPayloads = cardPayloadManager.convertToCardPayload(Lists.newArrayList(card), true);
        // The card is converted alone in a one-element list, so its payload is the first element.
        // A null entry stops the build with an exception.
        CardPayload cardPayload = cardPayloads.get(0);
        if (cardPayload == null) {
            throw new RuntimeException("Unable to calculate payload for card " + card.getId());
        }

        // Each pass adds only to its own lists in the difference, so reordering the passes does
        // not change the result.
        calculatePropertyDifference(cardPayload, cardJson, cardDifference);
        calculateAttachmentDifference(cardPayload, cardJson, cardDifference);
        calculateCommentsDifference(cardPayload, cardJson, cardDifference);

        CardDifferenceResult result = new CardDifferenceResult();
        result.setCardDifference(cardDifference);
        result.setCardPayload(cardPayload);
        return result;
    }

    /**
     * Only properties present in the client JSON are examined. A client property the payload does
     * not know is skipped, and a payload property the client omitted is never reported.
     * SUPPRESS_EXCEPTIONS makes a JSON without a properties element leave the difference untouched
     * instead of failing.
     */
    protected void calculatePropertyDifference(CardPayload cardPayload, String cardJson, CardDifference difference) {
        JsonPath jsonPath = JsonPath.compile("$.properties");
        JsonArray propertiesArray = jsonPath.read(cardJson, getJsonPathConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS));
        if (propertiesArray != null) {
            List<CardProperty> metadataProperties = cardPayload.getProperties();
            // index payload card properties by name
            Map<String, CardProperty> propertiesByName = Maps.uniqueIndex(metadataProperties, CardProperty::getProperty);

            for (Object object : propertiesArray) {
                if (object instanceof JsonObject) {
                    JsonObject json = (JsonObject) object;
                    String objectPropertyName = json.get("property").getAsString();
                    CardProperty cardProperty = propertiesByName.get(objectPropertyName);
                    if (cardProperty == null) {
                        continue;
                    }

                    if (isCardPropertyChanged(json, cardProperty)) {
                        difference.getChangedProperties().add(objectPropertyName);
                    }
                }
            }
        }
    }

    /**
     * The Gson providers make reads return Gson types such as JsonArray, which callers cast to
     * directly. A new configuration is built on each call.
     */
    protected Configuration getJsonPathConfiguration() {
        return Configuration.builder()
                .jsonProvider(new GsonJsonProvider())
                .mappingProvider(new GsonMappingProvider())
                .build();
    }

    /**
     * A MANY property must arrive as a JSON array or null; a JSON null and a missing value both
     * become null before the collection check.
     */
    protected boolean isCardPropertyChanged(JsonObject property, CardProperty cardProperty) {
        JsonElement value = property.get("value");

        if (cardProperty.getCardinality().equals(MobileClientPropertyCardinality.MANY)) {
            if (!isEqualCollectionPropertyValue(cardProperty, value == null || value.isJsonNull() ? null : (JsonArray) value)) {
                return true;
            }
        } else {
            if (!isEqualValue(cardProperty, value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Example: the payload holds entities A and B and the client sends
     * [{"id":"A",...},{"id":"B",...}]. The sizes match at 2, both ids are found in the index, and
     * each pair goes to isEqualEntityValue. A null payload value matches a null or empty array,
     * while an empty payload list matches an empty array but not null.
     */
    protected boolean isEqualCollectionPropertyValue(CardProperty cardProperty, JsonArray jsonArray) {
        CollectionPropertyValue value = (CollectionPropertyValue) cardProperty.getValue();
        if (value == null) {
            if (jsonArray != null && jsonArray.size() != 0) {
                return false;
            }
            return true;
        } else {
            if (jsonArray == null) {
                return false;
            }
            List<CardPropertyValue> elements = value.getElements();

            if (elements.size() != jsonArray.size()) {
                return false;
            }

            // Elements are looked up by entity id, so their order in the client array does not
            // matter.
            Map<String, EntityPropertyValue> valuesById = Maps.newHashMap();
            for (CardPropertyValue element : elements) {
                if (element instanceof EntityPropertyValue) {
                    valuesById.put(((EntityPropertyValue) element).getEntityId(), (EntityPropertyValue) element);
                }
            }
            for (JsonElement jsonElement : jsonArray) {
                if (jsonElement instanceof JsonObject) {
                    JsonElement idObject = ((JsonObject) jsonElement).get("id");
                    // A client element without an id looks up null and counts as a difference
                    // unless a payload entity has a null id.
                    String id = idObject != null ? idObject.getAsString() : null;
                    if (!valuesById.containsKey(id)) {
                        return false;
                    }
                    if (!isEqualEntityValue(cardProperty, valuesById.get(id), (JsonObject) jsonElement)) {
                        return false;
                    }
                } else {
                    // Every client collection element must be an object; a primitive element
                    // aborts the whole build.
                    throw new RuntimeException("Collection property value should by an entity. Primitive values aren't supported");
                }
            }
            return true;
        }
    }

    /**
     * Exactly one side null means a difference, and both null means equal. Values are compared
     * only when the kinds line up: primitive with JSON primitive, or entity with JSON object. Any
     * other pairing counts as different.
     */
    protected boolean isEqualValue(CardProperty cardProperty, JsonElement value) {
        CardPropertyValue cardPropertyValue = cardProperty.getValue();
        if (cardPropertyValue == null ^ value == null) {
            return false;
        }
        if (cardPropertyValue != null) {
            if (cardPropertyValue instanceof PrimitivePropertyValue
                    && value instanceof JsonPrimitive) {
                return isEqualDataTypeValue(cardProperty, (PrimitivePropertyValue) cardPropertyValue, (JsonPrimitive) value);
            } else if (cardPropertyValue instanceof EntityPropertyValue
                    && value instanceof JsonObject) {
                return isEqualEntityValue(cardProperty, (EntityPropertyValue) cardProperty.getValue(), (JsonObject) value);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Null and blank count as the same on both sides, so "" and "  " match a missing value.
     * Example: for a decimal property "1.50" and "1.5" give compareTo 0 and are equal, while for
     * other types they differ as strings. Decimal strings must parse as BigDecimal, or a
     * NumberFormatException escapes.
     */
    protected boolean isEqualDataTypeValue(CardProperty cardProperty, PrimitivePropertyValue value, JsonPrimitive jsonPrimitive) {
        boolean valueIsNullOrEmpty = value == null || StringUtils.isBlank(value.getValueAsString());
        boolean jsonIsNullOrEmpty = jsonPrimitive == null || StringUtils.isBlank(jsonPrimitive.getAsString());

        if (valueIsNullOrEmpty) {
            return jsonIsNullOrEmpty;
        } else if (jsonIsNullOrEmpty) {
            return false;
        } else {
            String v1 = value.getValueAsString();
            String v2 = jsonPrimitive.getAsString();

            if (cardProperty.getType() != null && "decimal".equals(cardProperty.getType().getName())) {
                // decimals with different scale but equal value are equal
                BigDecimal bd1 = new BigDecimal(v1);
                BigDecimal bd2 = new BigDecimal(v2);
                return bd1.compareTo(bd2) == 0;
            }
            return StringUtils.equals(v1, v2);
        }
    }

    /**
     * A null on exactly one side is a difference. The client object must have an id and, for
     * non-composed types, a description. The property type must be an EntityPropertyType, or the
     * cast fails.
     */
    protected boolean isEqualEntityValue(CardProperty cardProperty, EntityPropertyValue valueWrapper, JsonObject valueObject) {

        if (valueWrapper == null) {
            return valueObject == null;
        }

        if (valueObject == null) {
            return false;
        }

        String v1id = valueWrapper.getEntityId();
        JsonElement v2id = Objects.requireNonNull(valueObject.get("id"), "Entity value object must contain entity_id element");
        boolean checkRelatedProperties = ((EntityPropertyType) cardProperty.getType()).getHasCompositionAnnotation();

        // Composed entities are compared by their related property values only, not by id or
        // description. Plain references match when the trimmed client id equals the entity id and
        // the descriptions agree once avatar markup is stripped.
        if (checkRelatedProperties) {
            return !isRelatedPropertiesValuesChanged(cardProperty, valueWrapper, valueObject);
        } else {
            return StringUtils.equals(v1id, StringUtils.trim(v2id.getAsString()))
                    && StringUtils.equals(getEntityDescription(valueWrapper.getDescription()), getEntityDescription(valueObject.get("description").getAsString()));
        }
    }

    /**
     * Stops at the first changed related property, and skips client related properties that the
     * metadata does not list.
     */
    protected boolean isRelatedPropertiesValuesChanged(CardProperty cardProperty, EntityPropertyValue valueWrapper, JsonObject valueObject) {
        if (CollectionUtils.isEmpty(cardProperty.getRelatedProperties()))
            return false;

        JsonArray properties = valueObject.getAsJsonArray("properties");

        Map<String, CardProperty> relatedPropertiesByName = Maps.uniqueIndex(cardProperty.getRelatedProperties(), CardProperty::getProperty);
        Map<String, CardPropertyValue> relatedPropertyValues = valueWrapper.getRelatedPropertyValues();

        for (JsonElement element : properties) {
            String propertyName = ((JsonObject) element).get("property").getAsString();
            CardProperty relatedProperty = relatedPropertiesByName.get(propertyName);
            if (relatedProperty != null) {
                // The server value is written into the related-property metadata before each
                // check, because isCardPropertyChanged reads the value from the CardProperty. Each
                // write overwrites what an earlier comparison left there.
                relatedProperty.setValue(relatedPropertyValues.get(propertyName));
                if (isCardPropertyChanged(((JsonObject) element), relatedProperty)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Blank input, including null, is returned unchanged, so two null descriptions still compare
     * equal. Example: "Report<rowIcon><avatar>x</avatar></rowIcon>" becomes "Report". The greedy
     * match removes everything from the first opening tag to the last closing one.
     */
    protected String getEntityDescription(String description) {
        if (StringUtils.isBlank(description)) {
            return description;
        }
        return description.replaceAll("<rowIcon><avatar>.*</avatar></rowIcon>", "");
    }

    /**
     * Example: with payload attachments {a, b} and client ids {b, c}, a is added, b is dropped
     * from the client set as matched, and the leftover c is reported as removed. Ids are matched
     * as UUID strings.
     */
    protected void calculateAttachmentDifference(CardPayload cardPayload, String cardJson, CardDifference cardDifference) {
        JsonPath jsonPath = JsonPath.compile("$.attachments[*].id");
        JsonArray attachmentIdsArray = jsonPath.read(cardJson, getJsonPathConfiguration());
        Set<String> attachmentIdsOnClient = Sets.newHashSet();
        for (JsonElement jsonElement : attachmentIdsArray) {
            attachmentIdsOnClient.add(jsonElement.getAsString());
        }

        List<CardAttachment> attachments = cardPayload.getAttachments();
        if (CollectionUtils.isNotEmpty(attachments)) {
            for (CardAttachment attachment : attachments) {
                String idString = attachment.getUuid().toString();
                if (!attachmentIdsOnClient.contains(idString)) {
                    cardDifference.getAddedAttachmentIds().add(idString);
                } else {
                    attachmentIdsOnClient.remove(idString);
                }
            }
        }
        cardDifference.getRemovedAttachmentIds().addAll(attachmentIdsOnClient);
    }

    /**
     * Only comments the client lacks are reported; comments the client has that the payload lacks
     * are ignored. PROCESS comments are never reported as new.
     */
    protected void calculateCommentsDifference(CardPayload cardPayload, String cardJson, CardDifference cardDifference) {
        JsonPath jsonPath = JsonPath.compile("$.comments[*].id");
        JsonArray commentsIdsArray = jsonPath.read(cardJson, getJsonPathConfiguration());
        Set<String> commentIdsOnClient = Sets.newHashSet();
        for (JsonElement jsonElement : commentsIdsArray) {
            commentIdsOnClient.add(jsonElement.getAsString());
        }

        List<CardCommentPayload> cardComments = cardPayload.getCardComments();
        if (CollectionUtils.isNotEmpty(cardComments)) {
            for (CardCommentPayload comment : cardComments) {
                String idString = comment.getId().toString();
                if (!commentIdsOnClient.contains(idString) && !CardCommentType.PROCESS.getId().equals(comment.getCommentType())) {
                    cardDifference.getNewCommentIds().add(idString);
                }
            }
        }
    }

    /**
     * Lets the caller reuse the payload the difference was computed from, without converting the
     * card again.
     */
    public static final class CardDifferenceResult {
        protected CardDifference cardDifference;
        protected CardPayload cardPayload;

        public CardDifference getCardDifference() {
            return cardDifference;
        }

        public void setCardDifference(CardDifference cardDifference) {
            this.cardDifference = cardDifference;
        }

        public CardPayload getCardPayload() {
            return cardPayload;
        }

        public void setCardPayload(CardPayload cardPayload) {
            this.cardPayload = cardPayload;
        }
    }
}
