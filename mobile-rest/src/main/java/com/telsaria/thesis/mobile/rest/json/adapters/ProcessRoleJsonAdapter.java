/*
 * Writes a workflow process role as a JSON object with a code, a localized name, the linked
 * security role's name, a multi-user flag and an order-filling type id. serialize opens and closes
 * the object, and writeFields writes its contents.
 */
package com.telsaria.thesis.mobile.rest.json.adapters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.workflow.core.entity.ProcRole;

import java.io.IOException;

import javax.annotation.ManagedBean;

/**
 * For REST
 *
 */

@ManagedBean(ProcessRoleJsonAdapter.NAME)
public class ProcessRoleJsonAdapter implements JacksonSerializer<ProcRole> {

    public static final String NAME = "thesis_processRoleJsonAdapter";

    @Override
    public void serialize(ProcRole processRole, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        writeFields(processRole, gen);
        gen.writeEndObject();
    }

    protected void writeFields(ProcRole processRole, JsonGenerator gen) throws IOException {
        gen.writeStringField("code", processRole.getCode());
        gen.writeStringField("loc_name", processRole.getName());

        Role role = processRole.getRole();
        // A role that has no security role linked writes null for "sec_role".
        gen.writeStringField("sec_role", role == null ? null : role.getName());
        // getMultiUser is written as a JSON boolean.
        gen.writeBooleanField("multiple_users", processRole.getMultiUser());
        // Only the type's id is sent, or null when no type is set.
        gen.writeStringField("order_filling_type", processRole.getOrderFillingType() != null ? processRole.getOrderFillingType().getId() : null);
    }

    @Override
    public Class<ProcRole> getType() {
        return ProcRole.class;
    }
}
