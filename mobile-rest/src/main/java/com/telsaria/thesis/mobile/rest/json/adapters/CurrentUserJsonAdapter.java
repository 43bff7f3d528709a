/*
 * Writes the currently logged-in user as one JSON object. The shared user helper writes the user's
 * own fields, and a nested "current_user_info" object follows them. That nested value is written
 * by a new ObjectMapper with snake_case naming, so its property names come from the info object's
 * getters turned into snake_case. The helper must write only fields, because serialize opens and
 * closes the enclosing object around it.
 */
package com.telsaria.thesis.mobile.rest.json.adapters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.telsaria.thesis.core.app.mobile.rest.dto.CurrentUserPayload;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.mobile.rest.json.adapters.helper.UserJsonAdapterHelper;

import java.io.IOException;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

/**
 * For REST
 *
 */

@ManagedBean(CurrentUserJsonAdapter.NAME)
public class CurrentUserJsonAdapter implements JacksonSerializer<CurrentUserPayload> {

    public static final String NAME = "thesis_currentUserJsonAdapter";

    @Inject protected UserJsonAdapterHelper userJsonAdapterHelper;

    @Override
    public void serialize(CurrentUserPayload currentUserPayload, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        writeUserFields(currentUserPayload.getUser(), gen);

        // A new mapper is built on each call. Its naming strategy applies only to the nested
        // value, not to the fields the helper writes.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
        gen.writeFieldName("current_user_info");
        objectMapper.writeValue(gen, currentUserPayload.getCurrentUserInfo());
        gen.writeEndObject();
    }

    /**
     * Protected hook that lets a subclass change the user fields while keeping the
     * "current_user_info" part.
     */
    protected void writeUserFields(TsUser user, JsonGenerator gen) throws IOException {
        userJsonAdapterHelper.writeUserFields(user, gen);
    }

    @Override
    public Class<CurrentUserPayload> getType() {
        return CurrentUserPayload.class;
    }
}
