/*
 * Declares converting a raw client value for a meta property, given a write access flag.
 */
package com.telsaria.thesis.core.app.mobile.rest;

import com.telsaria.chile.core.model.MetaProperty;

public interface MobileClientCardPropertiesService {

    String NAME = "thesis_mobileClientCardPropertiesService";

    Object parseCardPropertyValue(MetaProperty metaProperty, Object value, boolean isWriteAccess);
}
