/*
 * Turns a workflow assignment into one JSON object for the mobile API. Dates are formatted by
 * JsonAdapterHelper, and the linked user and process are reduced to an id and display names. The
 * converter registers it as the JacksonSerializer bean for Assignment; it has no deserializing
 * side.
 */
package com.telsaria.thesis.mobile.rest.json.adapters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.telsaria.thesis.mobile.rest.json.adapters.helper.JsonAdapterHelper;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Proc;

import java.io.IOException;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(AssignmentJsonAdapter.NAME)
public class AssignmentJsonAdapter implements JacksonSerializer<Assignment> {

    public static final String NAME = "thesis_assignmentJsonAdapter";

    @Inject
    protected JsonAdapterHelper jsonAdapterHelper;

    @Override
    public void serialize(Assignment assignment, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // Fields are written in a fixed order between writeStartObject and writeEndObject; any new
        // field must be written before the object is closed.
        gen.writeStartObject();

        gen.writeStringField("id", jsonAdapterHelper.formatId(assignment));
        // The process may be null; the process field then becomes an empty string instead of
        // failing on getInstanceName.
        Proc proc = assignment.getProc();

        gen.writeStringField("create_ts", jsonAdapterHelper.formatDate(assignment.getCreateTs()));
        gen.writeStringField("finish_due", jsonAdapterHelper.formatDate(assignment.getDueDate()));
        gen.writeStringField("finished", jsonAdapterHelper.formatDate(assignment.getFinished()));
        gen.writeStringField("user", assignment.getDisplayUser());
        gen.writeStringField("user_id", jsonAdapterHelper.formatId(assignment.getUser(), ""));
        gen.writeStringField("process", proc != null ? proc.getInstanceName() : "");
        gen.writeStringField("state", assignment.getLocName());

        gen.writeStringField("result", assignment.getLocOutcomeResult());
        gen.writeStringField("comment", assignment.getComment());

        gen.writeEndObject();
    }

    @Override
    public Class<Assignment> getType() {
        return Assignment.class;
    }
}
