/*
 * Writes an attachment type for the mobile API, adding whether it is the default and whether new
 * attachments of that type may be created. serialize frames the object and writeFields fills it.
 * Availability is checked against the attachment service's list of disabled type codes each time a
 * type is written.
 */
package com.telsaria.thesis.mobile.rest.json.adapters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.telsaria.thesis.core.app.AttachmentService;
import com.telsaria.thesis.mobile.rest.json.adapters.helper.JsonAdapterHelper;
import com.telsaria.workflow.core.entity.AttachmentType;

import java.io.IOException;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;

@ManagedBean(AttachmentTypeJsonAdapter.NAME)
public class AttachmentTypeJsonAdapter implements JacksonSerializer<AttachmentType> {

    public static final String NAME = "thesis_attachmentTypeJsonAdapter";

    @Inject
    protected JsonAdapterHelper jsonAdapterHelper;

    @Inject
    protected AttachmentService attachmentService;

    @Override
    public void serialize(AttachmentType attachmentType, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        writeFields(attachmentType, gen);
        gen.writeEndObject();
    }

    protected void writeFields(AttachmentType attachmentType, JsonGenerator gen) throws IOException {
        gen.writeStringField("id", jsonAdapterHelper.formatId(attachmentType));
        gen.writeStringField("name", attachmentType.getInstanceName());
        // isTrue turns a null default flag into false, so is_default is always a JSON boolean.
        gen.writeBooleanField("is_default", BooleanUtils.isTrue(attachmentType.getIsDefault()));
        gen.writeBooleanField("available_to_create", isAvailableToCreate(attachmentType));
        gen.writeStringField("delete_ts", jsonAdapterHelper.formatDate(attachmentType.getDeleteTs()));
    }

    @Override
    public Class<AttachmentType> getType() {
        return AttachmentType.class;
    }

    /**
     * A type with no code is always available to create. Otherwise it is blocked only when its
     * code is in the disabled list; for example, code "scan" with disabled list ["scan"] gives
     * false.
     */
    protected boolean isAvailableToCreate(AttachmentType attachmentType) {
        return attachmentType.getCode() == null || !(attachmentService.getDisabledAttachmentTypes().contains(attachmentType.getCode()));
    }
}
