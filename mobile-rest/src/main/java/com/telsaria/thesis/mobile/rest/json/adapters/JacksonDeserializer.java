/*
 * Contract for a named deserializer: it pairs the parsing method with the class it produces.
 */
package com.telsaria.thesis.mobile.rest.json.adapters;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.google.gson.JsonParseException;

import java.io.IOException;

/**
 * For REST
 *
 */
public interface JacksonDeserializer<T> {
    /**
     * The declared JsonParseException is the Gson type, an unchecked exception.
     */
    public T deserialize(JsonParser p, DeserializationContext ctx) throws JsonParseException, IOException;
    public Class<T> getType();
}
