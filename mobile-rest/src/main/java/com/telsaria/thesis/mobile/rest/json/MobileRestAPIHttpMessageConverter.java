/*
 * Builds the Jackson ObjectMapper that this Spring message converter uses to read and write mobile
 * API JSON. After injection, configureObjectMapper collects every JacksonSerializer and
 * JacksonDeserializer bean from the application context. It wraps each one in a Jackson serializer
 * or deserializer for the type the bean reports, then adds the mix-ins from mixInManager. The
 * mapper also takes the configured date format and snake_case property names, and it ignores
 * unknown properties.
 */
package com.telsaria.thesis.mobile.rest.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.config.MobileRestAPIConfig;
import com.telsaria.thesis.mobile.rest.json.adapters.JacksonDeserializer;
import com.telsaria.thesis.mobile.rest.json.adapters.JacksonSerializer;
import com.telsaria.thesis.mobile.rest.json.mixins.JacksonMixInManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

public class MobileRestAPIHttpMessageConverter extends MappingJackson2HttpMessageConverter {

    @Inject
    protected MobileRestAPIConfig config;

    /**
     * This field is not injected; it must be set through setMixInManager before the post-construct
     * step, because configureObjectMapper reads its map.
     */
    protected JacksonMixInManager mixInManager;

    @PostConstruct
    public void configureObjectMapper() {
        SimpleModule module = new SimpleModule();
        Collection<JacksonSerializer> serializers = AppContext.getApplicationContext().getBeansOfType(JacksonSerializer.class).values();
        // Each wrapper captures its own final loop variable, so it forwards to the bean it was
        // built for.
        for (final JacksonSerializer entry : serializers) {
            module.addSerializer(entry.getType(), new JsonSerializer() {

                @Override
                public void serialize(Object value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
                    entry.serialize(value, gen, serializers);
                }
            });
        }

        Collection<JacksonDeserializer> deserializers = AppContext.getApplicationContext().getBeansOfType(JacksonDeserializer.class).values();
        for (final JacksonDeserializer entry : deserializers) {
            module.addDeserializer(entry.getType(), new JsonDeserializer() {
                @Override
                public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                    return entry.deserialize(p, ctxt);
                }
            });
        }

        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(module);
        mapper.setDateFormat(new SimpleDateFormat(config.getDateFormat()));
        // SNAKE_CASE maps a property such as maxUploadSizeMb to max_upload_size_mb, matching the
        // underscore names the adapters write by hand.
        mapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
        // JSON properties with no matching Java property are skipped instead of failing the whole
        // read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        for (Map.Entry<Class, Class> entry : mixInManager.getMixInMap().entrySet()) {
            mapper.addMixIn(entry.getKey(), entry.getValue());
        }
        setObjectMapper(mapper);
    }

    public JacksonMixInManager getMixInManager() {
        return mixInManager;
    }

    public void setMixInManager(JacksonMixInManager mixInManager) {
        this.mixInManager = mixInManager;
    }
}
