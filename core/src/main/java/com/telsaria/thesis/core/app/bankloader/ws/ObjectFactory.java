package com.telsaria.thesis.core.app.bankloader.ws;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * in this package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for this package
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link RegionsEnumXML }
     * 
     */
    public RegionsEnumXML createRegionsEnumXML() {
        // Empty request body; the operation takes no arguments.
        return new RegionsEnumXML();
    }

    /**
     * Create an instance of {@link RegionsList }
     */
    public RegionsList createRegionsListXML() {
        // Factory name differs from the class name it builds.
        return new RegionsList();
    }

    /**
     * Create an instance of {@link com.telsaria.thesis.core.app.bankloader.ws.CreditInfoByIntCodeXML}
     *
     */
    public CreditInfoByIntCodeXML createCreditInfoByIntCodeXML() {
        return new CreditInfoByIntCodeXML();
    }

    /**
     * Create an instance of {@link RegionsEnumXMLResponse }
     * 
     */
    public RegionsEnumXMLResponse createRegionsEnumXMLResponse() {
        return new RegionsEnumXMLResponse();
    }

    /**
     * Create an instance of {@link com.telsaria.thesis.core.app.bankloader.ws.CreditInfoByIntCodeXMLResponse.CreditInfoByIntCodeXMLResult}
     *
     */
    public CreditInfoByIntCodeXMLResponse.CreditInfoByIntCodeXMLResult createCreditInfoByIntCodeXMLResponseCreditInfoByIntCodeXMLResult() {
        // Nested result type; it needs its own factory method so JAXB can create the lax content
        // holder.
        return new CreditInfoByIntCodeXMLResponse.CreditInfoByIntCodeXMLResult();
    }

    /**
     * Create an instance of {@link ArrayOfAnyType}
     *
     */
    public ArrayOfAnyType createArrayOfAnyType() {
        return new ArrayOfAnyType();
    }

    /**
     * Create an instance of {@link BicToIntCode}
     *
     */
    public BicToIntCode createBicToIntCode() {
        return new BicToIntCode();
    }

    /**
     * Create an instance of {@link com.telsaria.thesis.core.app.bankloader.ws.CreditInfoByIntCodeXMLResponse}
     *
     */
    public CreditInfoByIntCodeXMLResponse createCreditInfoByIntCodeXMLResponse() {
        return new CreditInfoByIntCodeXMLResponse();
    }

    /**
     * Create an instance of {@link BicToIntCodeResponse}
     *
     */
    public BicToIntCodeResponse createBicToIntCodeResponse() {
        return new BicToIntCodeResponse();
    }
}
