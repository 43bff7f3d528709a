/*
 * Turns a list of property/value records from a mobile client into a map from property name to
 * typed value, guided by an entity's metadata. The list-based entry point converts the records to
 * a Jackson tree. It then walks that tree through three methods that call each other: the map
 * builder, the per-value parser and the nested-entity parser. Scalar values go to the card
 * properties service for conversion. Object or array values become CompositionEntityValue objects
 * whose own properties are parsed the same way, one level per nesting. Every structural problem is
 * reported as a JsonParseException.
 */
package com.telsaria.thesis.mobile.rest.json.parser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientCardPropertiesService;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.CompositionEntityValue;
import com.telsaria.thesis.mobile.rest.json.adapters.helper.JsonAdapterHelper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(JsonPropertiesParser.NAME)
public class JsonPropertiesParser {
    public static final String NAME = "thesis_JsonPropertiesParser";

    @Inject
    protected JsonAdapterHelper jsonAdapterHelper;

    @Inject
    protected MobileClientCardPropertiesService cardPropertiesService;

    /**
     * Shared per bean and used only to turn the incoming list into a tree in the first method.
     */
    protected ObjectMapper mapper = new ObjectMapper();

    public Map<String, Object> parseProperties(final MetaClass metaClass,
                                               final List<Map<String, Object>> properties,
                                               final boolean loadReferenceValue) throws IOException {
        // Example: [{"property":"title","value":"A"}] becomes an array node with one object
        // holding "property" and "value" fields.
        final JsonNode propertyValuesNode = mapper.valueToTree(properties);
        // The parser is built only so that JsonParseException has a source to report; the code
        // here never reads tokens from it.
        final JsonParser p = new JsonFactory().createParser(propertyValuesNode.toString());
        return parseProperties(p, metaClass, propertyValuesNode, loadReferenceValue);
    }

    /**
     * A non-array node yields an empty map. If a property name appears twice, the later value
     * replaces the earlier one in the HashMap.
     */
    public Map<String, Object> parseProperties(final JsonParser p,
                                               final MetaClass metaClass,
                                               final JsonNode propertyValuesNode,
                                               final boolean loadReferenceValue) throws JsonParseException {
        final Map<String, Object> propertyValues = Maps.newHashMap();

        if (propertyValuesNode.isArray()) {
            for (int i = 0; i < propertyValuesNode.size(); i++) {
                final JsonNode propertyValueNode = propertyValuesNode.get(i);
                final JsonNode propertyNameNode = propertyValueNode.get("property");
                final JsonNode valueNode = propertyValueNode.get("value");

                // Both fields are checked before any value is parsed, so a bad entry stops the
                // whole parse instead of being skipped.
                if (propertyNameNode == null) {
                    throw new JsonParseException(p,
                            "Property value node doesn't contain 'property' field");
                }
                if (valueNode == null) {
                    throw new JsonParseException(p,
                            "Property value node doesn't contain 'value' field");
                }

                final String property = propertyNameNode.asText();
                propertyValues.put(property, parsePropertyValue(p, metaClass, property, valueNode, loadReferenceValue));
            }
        }

        return propertyValues;
    }

    public Object parsePropertyValue(final JsonParser p,
                                     final MetaClass metaClass,
                                     final String property,
                                     final JsonNode valueNode,
                                     final boolean loadReferenceValue) throws JsonParseException {
        // The name is resolved through the entity's metadata, so an unknown property fails below
        // rather than being passed through untyped.
        final MetaPropertyPath propertyPath = metaClass.getPropertyPath(property);
        final MetaProperty metaProperty = propertyPath != null ? propertyPath.getMetaProperty() : null;

        if (metaProperty != null) {
            // Jackson treats text, numbers, booleans and JSON null as value nodes, so all of them
            // go to the service for conversion to the property's type.
            if (valueNode.isValueNode()) {
                return cardPropertiesService.parseCardPropertyValue(metaProperty, jsonAdapterHelper.getJsonNodeValue(valueNode), loadReferenceValue);
            } else {
                // Only containers reach this point, and they are parsed against the class the
                // property's range points to.
                final MetaClass propertyMetaClass = metaProperty.getRange().asClass();
                // An array gives a list of nested entity values in array order; a single object
                // gives one nested entity value.
                if (valueNode.isArray()) {
                    final List<CompositionEntityValue> values = Lists.newArrayList();
                    for (int i = 0; i < valueNode.size(); i++) {
                        final JsonNode objectNode = valueNode.get(i);
                        values.add(parseCompositionEntityValue(objectNode, p, propertyMetaClass, loadReferenceValue));
                    }
                    return values;
                } else if (valueNode.isObject()) {
                    return parseCompositionEntityValue(valueNode, p, propertyMetaClass, loadReferenceValue);
                } else {
                    throw new JsonParseException(p,
                            String.format("Unexpected '%s' property format of entity '%s'",
                                    property, metaClass.getName()));
                }
            }
        } else {
            throw new JsonParseException(p,
                String.format("Meta property '%s' of entity '%s' is not found",
                        property, metaClass.getName()));
        }
    }

    /**
     * Expects {"id": "<uuid>", "properties": [ ...records... ]} and recurses into parseProperties
     * with the nested class, so nesting depth follows the JSON.
     */
    protected CompositionEntityValue parseCompositionEntityValue(final JsonNode objectNode,
                                                                    final JsonParser p,
                                                                    final MetaClass metaClass,
                                                                    final boolean loadReferenceValue) throws JsonParseException {
        final JsonNode idNode = objectNode.get("id");
        final JsonNode propertiesNode = objectNode.get("properties");

        if (idNode == null) {
            throw new JsonParseException(p,
                    "Object value node doesn't contain 'id' field");
        }
        if (propertiesNode == null) {
            throw new JsonParseException(p,
                    "Object value node doesn't contain 'properties' field");
        }

        final CompositionEntityValue compositionEntityValue = new CompositionEntityValue();
        compositionEntityValue.setMetaClass(metaClass);
        // A non-UUID id text makes UUID.fromString throw IllegalArgumentException, not
        // JsonParseException.
        compositionEntityValue.setId(UUID.fromString(idNode.asText()));
        compositionEntityValue.setProperties(parseProperties(p, metaClass, propertiesNode, loadReferenceValue));
        return compositionEntityValue;
    }
}
