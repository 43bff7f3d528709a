package com.telsaria.thesis.core.abbyyrs.ws4x;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry of the schema types of this package for JAXB; the types are bound from their own annotations.
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }
}
