/*
 * Describes a reference entity type for the mobile client as {id, name, entity_name}. The display
 * name comes from the platform metadata: the entity name is looked up as a MetaClass, and its
 * localized caption is fetched through Messages.
 */
package com.telsaria.thesis.mobile.rest.json.adapters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.entity.mobile.ReferenceMobileClientMetadata;

import java.io.IOException;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

/**
 * For REST
 *
 */

@ManagedBean(ReferenceMobileClientMetadataJsonAdapter.NAME)
public class ReferenceMobileClientMetadataJsonAdapter implements JacksonSerializer<ReferenceMobileClientMetadata> {

    public static final String NAME = "thesis_referenceMobileClientMetadataJsonAdapter";

    @Inject
    protected Metadata metadata;

    @Inject
    protected Messages messages;

    @Override
    public void serialize(ReferenceMobileClientMetadata value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        writeFields(value, gen);
        gen.writeEndObject();
    }

    protected void writeFields(ReferenceMobileClientMetadata value, JsonGenerator gen) throws IOException {
        // getId() must be non-null here, because toString is called on it directly.
        gen.writeStringField("id", value.getId().toString());
        String entityName = value.getEntityName();
        // Looks up the MetaClass for the stored entity name. A name that metadata does not know
        // returns null and takes the empty-caption branch below.
        MetaClass metaClass = metadata.getClass(entityName);
        // An unknown entity type gets "" rather than null, so the client always receives a string
        // name.
        gen.writeStringField("name", metaClass != null ? messages.getTools().getEntityCaption(metaClass) : "");
        gen.writeStringField("entity_name", entityName);
    }

    @Override
    public Class<ReferenceMobileClientMetadata> getType() {
        return ReferenceMobileClientMetadata.class;
    }
}
