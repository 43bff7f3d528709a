package com.telsaria.thesis.core.abbyy.rs.ws;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry of the schema types of this package for JAXB; the types are bound from their own annotations.
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }
}
