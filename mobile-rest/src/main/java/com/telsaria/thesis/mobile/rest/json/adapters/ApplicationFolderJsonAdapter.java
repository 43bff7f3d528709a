/*
 * Writes an application folder as a flat JSON object for the mobile API. The converter registers
 * it as the JacksonSerializer bean for AppFolder. A null sort order is written as -1 and a null
 * quantity as 0. emphasized is true only when the folder's item style is exactly "cardremind".
 */
package com.telsaria.thesis.mobile.rest.json.adapters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.google.gson.JsonParseException;
import com.telsaria.cuba.core.entity.AppFolder;
import com.telsaria.thesis.core.entity.TsProcAppFolder;
import com.telsaria.thesis.mobile.rest.json.adapters.helper.JsonAdapterHelper;

import java.io.IOException;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(ApplicationFolderJsonAdapter.NAME)
public class ApplicationFolderJsonAdapter implements JacksonSerializer<AppFolder>, JacksonDeserializer<AppFolder> {

    public static final String NAME = "thesis_applicationFolderJsonAdapter";

    protected static final String FOLDER_REMIND_STYLE = "cardremind";

    @Inject
    protected JsonAdapterHelper jsonAdapterHelper;

    @Override
    public void serialize(AppFolder folder, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        gen.writeStringField("id", jsonAdapterHelper.formatId(folder));
        gen.writeStringField("name", folder.getLocName());
        // The cast needs the folder to be a TsProcAppFolder; any other AppFolder throws
        // ClassCastException here, after the object has already been opened.
        gen.writeStringField("empty_folder_text", ((TsProcAppFolder) folder).getEmptyFolderText());
        gen.writeNumberField("sort_order", folder.getSortOrder() != null ? folder.getSortOrder() : -1);
        gen.writeNumberField("quantity", folder.getQuantity() != null ? folder.getQuantity() : 0);
        gen.writeStringField("parent_folder", jsonAdapterHelper.formatId(folder.getParent(), ""));
        // The comparison starts from the constant, so a null item style gives false instead of
        // throwing.
        gen.writeBooleanField("emphasized", FOLDER_REMIND_STYLE.equals(folder.getItemStyle()));
        gen.writeEndObject();
    }

    @Override
    public Class<AppFolder> getType() {
        return AppFolder.class;
    }

    @Override
    public AppFolder deserialize(JsonParser p, DeserializationContext ctxt) throws JsonParseException {
        return null;
    }
}
