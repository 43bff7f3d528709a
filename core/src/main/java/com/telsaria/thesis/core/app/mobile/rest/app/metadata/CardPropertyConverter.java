/*
 * Serializes a CardProperty as a Gson tree for mobile REST metadata. Each getter is written under
 * a snake_case key, and related properties are serialized recursively through a new Gson that
 * carries this same converter. The localized name and the selectable types are built by hand. The
 * class has no fields, so one instance can be registered on any GsonBuilder.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.metadata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class CardPropertyConverter implements JsonSerializer<CardProperty> {

    @Override
    public JsonElement serialize(CardProperty src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        // Gson's addProperty stores JsonNull for a null value, so these keys are always in the
        // tree. Only multi_line, detailed_info and composition_properties are left out entirely
        // when their getter returns null.
        object.addProperty("property", src.getProperty());
        object.addProperty("required", src.getRequired());
        object.addProperty("readonly", src.getReadonly());
        object.addProperty("additional_info", src.getAdditionalInfo());
        if (src.getMultiLine() != null) {
            object.addProperty("multi_line", src.getMultiLine());
        }
        if (src.getDetailedInfo() != null) {
            object.addProperty("detailed_info", src.getDetailedInfo());
        }
        object.addProperty("description_script", src.getDescriptionScript());
        object.addProperty("view_name", src.getViewName());
        object.addProperty("query_filter", src.getQueryFilter());
        object.addProperty("name_pattern", src.getNamePattern());
        if (src.getRelatedProperties() != null) {
            // Nested properties need the same key mapping, so the list goes through a Gson with
            // this converter registered, and each level of nesting builds its own Gson.
            Type typeToken = new TypeToken<List<CardProperty>>() {
            }.getType();

            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(CardProperty.class, new CardPropertyConverter());

            Gson gson = builder.create();
            JsonElement compositionPropertiesJson = gson.toJsonTree(src.getRelatedProperties(), typeToken);
            object.add("composition_properties", compositionPropertiesJson);
        }
        JsonObject loc_name = new JsonObject();
        Map<String, Object> map = src.getLocName();
        // The name map must not be null, and its ru and en values must be strings or the cast
        // fails; a missing language becomes JsonNull.
        loc_name.addProperty("ru", (String) map.get("ru"));
        loc_name.addProperty("en", (String) map.get("en"));
        object.add("loc_name", loc_name);

        // This stays null for a null or empty list, so types_to_select is then written as JsonNull
        // rather than as an empty array.
        JsonArray types_to_select = null;
        if (CollectionUtils.isNotEmpty(src.getTypesToSelect())) {
            types_to_select = new JsonArray();
            for (String metaClass : src.getTypesToSelect()) {
                types_to_select.add(new JsonPrimitive(metaClass));
            }
        }
        object.add("types_to_select", types_to_select);

        return object;
    }
}
