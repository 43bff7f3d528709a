/*
 * Writes a card role as a flat JSON object. The object holds the role's own id, code and user id,
 * plus the process id and the process and role names reached through its ProcRole. It also
 * includes an editability flag, sort order and duration settings. A missing ProcRole or process
 * gives null for all process-related fields.
 */
package com.telsaria.thesis.mobile.rest.json.adapters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.telsaria.thesis.core.entity.TsCardRole;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.mobile.rest.json.adapters.helper.JsonAdapterHelper;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;

import java.io.IOException;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(CardRoleJsonAdapter.NAME)
public class CardRoleJsonAdapter implements JacksonSerializer<TsCardRole> {

    public static final String NAME = "thesis_cardRoleJsonAdapter";

    @Inject
    protected JsonAdapterHelper jsonAdapterHelper;

    @Override
    public void serialize(TsCardRole cardRole, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        writeFields(cardRole, gen);
        gen.writeEndObject();
    }

    protected void writeFields(TsCardRole cardRole, JsonGenerator gen) throws IOException {
        gen.writeStringField("id", jsonAdapterHelper.formatId(cardRole));
        gen.writeStringField("code", cardRole.getCode());
        gen.writeStringField("user_id", jsonAdapterHelper.formatId(cardRole.getUser()));

        ProcRole procRole = cardRole.getProcRole();
        // The process is reached through the role's ProcRole, so it is null when the role has no
        // ProcRole.
        Proc process = procRole == null ? null : procRole.getProc();
        gen.writeStringField("process_id", jsonAdapterHelper.formatId(process));
        // The process is cast to TsProc to reach its localized name.
        gen.writeStringField("proc_name", process == null ? null : ((TsProc) process).getLocName().getLocalizedCaption());
        gen.writeStringField("role_name", procRole == null ? null : procRole.getName());
        gen.writeBooleanField("editable", isCardRoleEditable(cardRole));
        // writeObjectField passes the values through as objects, so a missing sort order or
        // duration is written as JSON null.
        gen.writeObjectField("sort_order", cardRole.getSortOrder());
        gen.writeObjectField("duration", cardRole.getDuration());
        // The time unit is written as its id, or as null when none is set.
        gen.writeStringField("time_unit", cardRole.getTimeUnit() != null ? cardRole.getTimeUnit().getId() : null);
    }

    @Override
    public Class<TsCardRole> getType() {
        return TsCardRole.class;
    }

    /**
     * Editability is the inverse of the role's readonly flag. Subclasses may override this to
     * apply other rules.
     */
    protected boolean isCardRoleEditable(TsCardRole cardRole) {
        return !cardRole.getReadonly();
    }
}
