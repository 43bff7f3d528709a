/*
 * Service entry point that converts a property value received as JSON into the value for the given
 * meta-property, passing all the work to CardPayloadPropertiesBuilder.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card;

import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientCardPropertiesService;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_mobileClientCardPropertiesService")
public class MobileClientCardPropertiesServiceImpl implements MobileClientCardPropertiesService {

    @Inject
    protected CardPayloadPropertiesBuilder cardPayloadPropertiesBuilder;

    @Override
    public Object parseCardPropertyValue(MetaProperty metaProperty, Object valueFromJson, boolean loadReferenceValue) {
        // loadReferenceValue is passed through unchanged; how references are resolved is decided
        // by the builder.
        return cardPayloadPropertiesBuilder.parseCardPropertyValue(metaProperty, valueFromJson, loadReferenceValue);
    }

}
