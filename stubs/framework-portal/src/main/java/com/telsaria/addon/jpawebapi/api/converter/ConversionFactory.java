/* Stand-in for the framework's JPA web API add-on (addon jpawebapi), written from the project's callers; not the maker's code. */
package com.telsaria.addon.jpawebapi.api.converter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import javax.activation.MimeType;
import java.util.ArrayList;
import java.util.List;

/** Picks the converter of a request's content type among the converter beans. */
@Component(ConversionFactory.NAME)
public class ConversionFactory {

    public static final String NAME = "jpawebapi_ConversionFactory";

    @Autowired(required = false)
    protected List<Converter> converters = new ArrayList<>();

    public Converter getConverter(MimeType contentType) {
        for (Converter converter : converters) {
            if (converter.getMimeType().match(contentType)) {
                return converter;
            }
        }
        throw new UnsupportedOperationException("Unsupported content type: " + contentType);
    }
}
