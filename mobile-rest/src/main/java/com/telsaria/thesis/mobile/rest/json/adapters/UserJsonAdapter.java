/*
 * Writes a TsUser as a JSON object. The object's contents come from the shared user helper, the
 * same one the current-user adapter uses, so both responses carry the same user field layout.
 * serialize supplies the braces, and writeUserFields is the hook that passes the fields on to the
 * helper.
 */
package com.telsaria.thesis.mobile.rest.json.adapters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.mobile.rest.json.adapters.helper.UserJsonAdapterHelper;

import java.io.IOException;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

/**
 * For REST
 *
 */

@ManagedBean(UserJsonAdapter.NAME)
public class UserJsonAdapter implements JacksonSerializer<TsUser> {

    public static final String NAME = "thesis_userJsonAdapter";

    @Inject protected UserJsonAdapterHelper userJsonAdapterHelper;

    @Override
    public void serialize(TsUser user, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        writeUserFields(user, gen);
        gen.writeEndObject();
    }

    /**
     * Protected so a subclass can add or replace user fields; serialize keeps the surrounding
     * object.
     */
    protected void writeUserFields(TsUser user, JsonGenerator gen) throws IOException {
        userJsonAdapterHelper.writeUserFields(user, gen);
    }
    
    @Override
    public Class<TsUser> getType() {
        return TsUser.class;
    }
}
