/*
 * Writes a card attachment as one JSON object that covers both the attachment and its stored file:
 * ids, creation time, names, lowercased extension, size, type, creator, main flag and the
 * attachment it versions. serialize opens and closes the object, and writeFields fills it. A
 * subclass can therefore override writeFields to change the fields while keeping the object
 * framing.
 */
package com.telsaria.thesis.mobile.rest.json.adapters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.mobile.rest.json.adapters.helper.JsonAdapterHelper;

import java.io.IOException;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(AttachmentJsonAdapter.NAME)
public class AttachmentJsonAdapter implements JacksonSerializer<ThesisCardAttachment> {

    public static final String NAME = "thesis_attachmentJsonAdapter";

    @Inject
    protected JsonAdapterHelper jsonAdapterHelper;

    @Override
    public void serialize(ThesisCardAttachment attachment, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        writeFields(attachment, gen);
        gen.writeEndObject();
    }

    protected void writeFields(ThesisCardAttachment attachment, JsonGenerator gen) throws IOException {
        gen.writeStringField("id", jsonAdapterHelper.formatId(attachment));
        gen.writeStringField("file_id", jsonAdapterHelper.formatId(attachment.getFile()));
        gen.writeStringField("create_ts", jsonAdapterHelper.formatDate(attachment.getCreateTs()));
        // getFile() is used for the name, extension and size, so the attachment must have a file.
        // Its extension must be non-null for toLowerCase to succeed.
        gen.writeStringField("file_name", attachment.getFile().getName());
        gen.writeStringField("name", attachment.getName());
        // Lowercasing makes the extension compare the same for clients, so "PDF" and "pdf" both
        // come out as "pdf".
        gen.writeStringField("ext", attachment.getFile().getExtension().toLowerCase());
        gen.writeStringField("comment", attachment.getComment());
        gen.writeStringField("attachment_type", jsonAdapterHelper.formatId(attachment.getAttachType(), ""));
        gen.writeNumberField("size", attachment.getFile().getSize());
        gen.writeStringField("creator", jsonAdapterHelper.formatId(attachment.getSubstitutedCreator()));
        gen.writeBooleanField("main", attachment.getMain());
        gen.writeStringField("version_of", jsonAdapterHelper.formatId(attachment.getVersionOf()));
    }

    @Override
    public Class<ThesisCardAttachment> getType() {
        return ThesisCardAttachment.class;
    }
}
