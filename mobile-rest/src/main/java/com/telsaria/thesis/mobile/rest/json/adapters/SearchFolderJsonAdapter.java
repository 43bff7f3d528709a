/*
 * Writes a saved search folder as a JSON object of id, localized name, sort order, parent id and
 * entity type. Absent values become defaults instead of null: -1 for the sort order and "" for the
 * parent and the entity type. The class implements both serializer contracts, and one getType
 * answers both.
 */
package com.telsaria.thesis.mobile.rest.json.adapters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.google.gson.JsonParseException;
import com.telsaria.cuba.security.entity.SearchFolder;
import com.telsaria.thesis.mobile.rest.json.adapters.helper.JsonAdapterHelper;

import java.io.IOException;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

/**
 * For REST
 *
 */

@ManagedBean(SearchFolderJsonAdapter.NAME)
public class SearchFolderJsonAdapter implements JacksonSerializer<SearchFolder>, JacksonDeserializer<SearchFolder> {

    public static final String NAME = "thesis_SearchFolderJsonAdapter";

    @Inject
    protected JsonAdapterHelper jsonAdapterHelper;

    @Override
    public void serialize(SearchFolder folder, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();

        gen.writeStringField("id", jsonAdapterHelper.formatId(folder));
        gen.writeStringField("name", folder.getLocName());
        // -1 marks a folder with no sort order, so the client always gets a number.
        gen.writeNumberField("sort_order", folder.getSortOrder() != null ? folder.getSortOrder() : -1);
        // The two-argument formatId returns "" for a root folder with no parent, where the
        // one-argument form is used for the folder's own id.
        gen.writeStringField("parent_folder", jsonAdapterHelper.formatId(folder.getParent(), ""));
        gen.writeStringField("entity_type", folder.getEntityType() != null ? folder.getEntityType() : "");

        gen.writeEndObject();
    }

    @Override
    public Class<SearchFolder> getType() {
        return SearchFolder.class;
    }

    @Override
    public SearchFolder deserialize(JsonParser p, DeserializationContext ctxt) throws JsonParseException, IOException {
        return null;
    }
}
