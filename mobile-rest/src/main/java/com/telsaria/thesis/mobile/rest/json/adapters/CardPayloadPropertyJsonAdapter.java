/*
 * Serializes a CardProperty, meaning its value, type and UI flags, into JSON for the mobile
 * client. Each field is written only when the property's serialization view includes it, and a
 * null view writes all of them; some fields also need a non-null value or an entity type. Values
 * pass through writePropertyValue, which unrolls collections and dispatches on value class. Entity
 * values recurse into their related values, and composition properties recurse into serialize
 * itself. Metadata and messages supply entity captions and localized enum labels.
 */
package com.telsaria.thesis.mobile.rest.json.adapters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.telsaria.chile.core.datatypes.impl.EnumClass;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.type.EntityPropertyType;
import com.telsaria.thesis.core.app.mobile.rest.dto.type.EnumPropertyType;
import com.telsaria.thesis.core.app.mobile.rest.dto.type.PropertyType;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.BooleanPropertyValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.CardPropertyValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.CollectionPropertyValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.EntityPropertyValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.FormattedNumberPropertyValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.StringPropertyValue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@ManagedBean(CardPayloadPropertyJsonAdapter.NAME)
public class CardPayloadPropertyJsonAdapter implements JacksonSerializer<CardProperty> {
    public static final String NAME = "thesis_cardPayloadPropertyJsonAdapter";

    @Inject
    protected Metadata metadata;

    @Inject
    protected Messages messages;

    @Override
    public void serialize(CardProperty cardProperty, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // The view is read once and consulted for every field through inView.
        CardProperty.SerializationView view = cardProperty.getView();
        gen.writeStartObject();
        gen.writeStringField("property", cardProperty.getProperty());
        // Inside the view, the "value" key is always written, with JSON null when there is no
        // value.
        if (inView(view, "value")) {
            gen.writeFieldName("value");
            CardPropertyValue value = cardProperty.getValue();
            if (value == null) {
                gen.writeNull();
            } else {
               writePropertyValue(gen, value);
            }
        }

        PropertyType type = cardProperty.getType();
        if (inView(view, "type")) {
            // A missing type is written as an empty string so the key is always a string. Enum
            // types additionally get their option list.
            gen.writeStringField("type", type != null ? type.getName() : "");
            if (type instanceof EnumPropertyType) {
                writeEnumTypeValues(gen, (EnumPropertyType) type);
            }
        }

        // Unlike value, cardinality is omitted entirely when null.
        if (inView(view, "cardinality") && cardProperty.getCardinality() != null) {
            gen.writeStringField("cardinality", cardProperty.getCardinality().getId());
        }

        // detailed_info and the composition fields are written only for entity types, even when
        // the view lists them.
        if (inView(view, "detailedInfo") && cardProperty.getType() instanceof EntityPropertyType) {
            gen.writeBooleanField("detailed_info", cardProperty.getDetailedInfo());
        }

        // A null or empty composition list is written as JSON null. Otherwise each nested
        // CardProperty is serialized recursively, filtered by its own view. nested_entity comes
        // from the type's composition-annotation flag.
        if (inView(view, "compositionProperties") && cardProperty.getType() instanceof EntityPropertyType) {
            List<CardProperty> compositionProperties = cardProperty.getRelatedProperties();
            gen.writeFieldName("composition_properties");
            if (CollectionUtils.isEmpty(compositionProperties)) {
                gen.writeNull();
            } else {
                gen.writeStartArray();
                for (CardProperty compositionProperty : compositionProperties) {
                    serialize(compositionProperty, gen, serializers);
                }
                gen.writeEndArray();
            }
            gen.writeBooleanField("nested_entity", ((EntityPropertyType)cardProperty.getType()).getHasCompositionAnnotation());
        }

        if (inView(view, "required")) {
            gen.writeBooleanField("required", cardProperty.getRequired());
        }

        if (inView(view, "readonly")) {
            gen.writeBooleanField("readonly", cardProperty.getReadonly());
        }

        if (inView(view, "additionalInfo")) {
            gen.writeBooleanField("additional_info", cardProperty.getAdditionalInfo());
        }

        if (inView(view, "multiLine") && cardProperty.getMultiLine() != null) {
            gen.writeBooleanField("multi_line", cardProperty.getMultiLine());
        }

        if (inView(view, "maxLength") && cardProperty.getMaxLength() != null) {
            gen.writeNumberField("max_length", cardProperty.getMaxLength().intValue());
        }

        // loc_name is always an object, empty when the map is null. Each value goes through
        // String.valueOf, so a null entry becomes the text "null".
        if (inView(view, "locName")) {
            gen.writeFieldName("loc_name");
            gen.writeStartObject();
            Map<String, Object> locNameMap = cardProperty.getLocName();
            if (locNameMap != null) {
                for (String locale : locNameMap.keySet()) {
                    gen.writeStringField(locale, String.valueOf(locNameMap.get(locale)));
                }
            }
            gen.writeEndObject();
        }

        // Each selectable entity name is paired with its caption. The caption is null when
        // metadata has no class for that name.
        if (inView(view, "typesToSelect") && CollectionUtils.isNotEmpty(cardProperty.getTypesToSelect())) {
            gen.writeArrayFieldStart("types_to_select");
            for (String metaClass : cardProperty.getTypesToSelect()) {
                gen.writeStartObject();
                gen.writeStringField("name", metaClass);
                gen.writeStringField("loc_name", getEntityCaption(metaClass));
                gen.writeEndObject();
            }
            gen.writeEndArray();
        }

        String queryFilter = cardProperty.getQueryFilter();
        // Only the presence of a non-blank query filter is sent, as a flag telling the client to
        // load options from the server. The filter text itself is never written.
        if (inView(view, "queryFilter") && StringUtils.isNotBlank(queryFilter)) {
            gen.writeBooleanField("load_options_from_server", true);
        }

        if (inView(view, "handleChangeEventOnServer")){
            gen.writeBooleanField("handle_change_event_on_server", cardProperty.getHandleChangeEventOnServer());
        }

        if (inView(view, "offlineDisabled")){
            gen.writeBooleanField("offline_disabled", cardProperty.getOfflineDisabled());
        }

        if (inView(view, "namePattern")){
            gen.writeStringField("name_pattern", cardProperty.getNamePattern());
        }

        gen.writeEndObject();
    }

    /**
     * Only real Java enum classes produce the "enum" array. Each key is the EnumClass id when the
     * option implements EnumClass, otherwise the constant name. Each value is the localized
     * message for the constant, so every option is cast to Enum.
     */
    protected void writeEnumTypeValues(JsonGenerator gen, EnumPropertyType type) throws IOException {
        @SuppressWarnings("rawtypes")
        Class enumType = type.getEnumClass();
        if (enumType.isEnum()) {
            gen.writeFieldName("enum");
            gen.writeStartArray();
            List options = type.getOptionsList();
            for (Object enumValue : options) {
                gen.writeStartObject();
                String key;
                if (enumValue instanceof EnumClass) {
                    key = ((EnumClass) enumValue).getId().toString();
                } else {
                    key = ((Enum) enumValue).name();
                }
                gen.writeStringField("key", key);
                gen.writeStringField("value", messages.getMessage(((Enum<?>) enumValue)));
                gen.writeEndObject();
            }
            gen.writeEndArray();
        }
    }

    /**
     * A null view means no restriction, so every field passes.
     */
    protected boolean inView(CardProperty.SerializationView view, String property) {
        return view == null || view.containsProperty(property);
    }

    @Override
    public Class<CardProperty> getType() {
        return CardProperty.class;
    }

    /**
     * A collection becomes a JSON array whose elements go through writeValueToJson, which writes
     * single values only. Any other value is written directly.
     */
    protected void writePropertyValue(JsonGenerator gen, CardPropertyValue value) throws IOException {
        if (value instanceof CollectionPropertyValue) {
            gen.writeStartArray();
            for (CardPropertyValue cardPropertyValue : ((CollectionPropertyValue)value).getElements()){
                writeValueToJson(gen, cardPropertyValue);
            }
            gen.writeEndArray();
        }else{
             writeValueToJson(gen, value);
        }
    }

    /**
     * Entity, boolean and formatted-number values are tested in that order. Anything else is
     * treated as a StringPropertyValue and written as text.
     */
    protected void writeValueToJson(JsonGenerator gen, CardPropertyValue value) throws IOException {
        if (value instanceof EntityPropertyValue) {
            writeEntityPropertyValue(gen, (EntityPropertyValue) value);
        } else if (value instanceof BooleanPropertyValue) {
            gen.writeBoolean(((BooleanPropertyValue)value).getValue());
        } else if (value instanceof FormattedNumberPropertyValue) {
            gen.writeNumber(((FormattedNumberPropertyValue)value).getValue());
        } else {
            gen.writeString(((StringPropertyValue) value).getValue());
        }
    }

    /**
     * An entity value becomes an object with id, description, title and a "properties" array. That
     * array is always present and empty when there are no related values. Each related value is
     * written as {property, value}, recursing through writePropertyValue so nested entities and
     * collections expand.
     */
    protected void writeEntityPropertyValue(JsonGenerator gen, EntityPropertyValue value) throws IOException {
            if (value == null) {
                gen.writeNull();
                return;
            }

            gen.writeStartObject();
            gen.writeStringField("id", value.getEntityId());
            gen.writeStringField("description", value.getDescription());
            gen.writeStringField("title", value.getTitle());
            gen.writeFieldName("properties");

            gen.writeStartArray();
            Map<String, CardPropertyValue> compositionPropertyValues = value.getRelatedPropertyValues();
            if (compositionPropertyValues != null && !compositionPropertyValues.isEmpty()) {
                for (Map.Entry<String, CardPropertyValue> entry : compositionPropertyValues.entrySet()) {
                    gen.writeStartObject();
                    gen.writeStringField("property", entry.getKey());
                    gen.writeFieldName("value");
                    if (entry.getValue() == null) {
                        gen.writeNull();
                    }else {
                        writePropertyValue(gen, entry.getValue());
                    }
                    gen.writeEndObject();
                }
            }
            gen.writeEndArray();
            gen.writeEndObject();
    }

    /**
     * The caption depends on a metadata lookup and is null for an unknown entity name.
     */
    protected String getEntityCaption(String metaClassName) {
        MetaClass metaClass = metadata.getClass(metaClassName);
        return metaClass != null ? messages.getTools().getEntityCaption(metaClass) : null;
    }
}
