/*
 * Contract for a named serializer: it pairs a write method for T with the class that T is.
 */
package com.telsaria.thesis.mobile.rest.json.adapters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * For REST
 *
 */
public interface JacksonSerializer<T> {
    /**
     * Writes one whole JSON value for the given object into the generator.
     */
    public void serialize(T value, JsonGenerator gen, SerializerProvider serializers) throws IOException;
    public Class<T> getType();
}
