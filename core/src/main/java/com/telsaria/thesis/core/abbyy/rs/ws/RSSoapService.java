/*
 * JAX-WS client service that hands out proxies implementing RSSoapServiceSoap. The caller supplies
 * the WSDL location and service QName to the constructor. Each getter then asks the base Service
 * for a port under a fixed QName in the service namespace: one pair of getters for the port named
 * RSSoapServiceSoap and one pair for RSSoapServiceSoap12. The overloads pass WebServiceFeature
 * options through to the port.
 */
package com.telsaria.thesis.core.abbyy.rs.ws;

import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "RSSoapService", 
                  targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
public class RSSoapService
    extends Service
{

    private final static Logger logger = Logger.getLogger(RSSoapService.class.getName());

    /**
     * There is no no-argument constructor, so both the WSDL URL and the service name must be
     * given. The port QNames requested below are resolved against this WSDL.
     */
    public RSSoapService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    
    @WebEndpoint(name = "RSSoapServiceSoap")
    public RSSoapServiceSoap getRSSoapServiceSoap() {
        return super.getPort(new QName("http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", "RSSoapServiceSoap"), RSSoapServiceSoap.class);
    }

    
    @WebEndpoint(name = "RSSoapServiceSoap")
    public RSSoapServiceSoap getRSSoapServiceSoap(WebServiceFeature... features) {
        return super.getPort(new QName("http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", "RSSoapServiceSoap"), RSSoapServiceSoap.class, features);
    }

    
    /**
     * Returns the same Java interface as the other port, and only the port QName differs. Which
     * binding the proxy uses is therefore set by the WSDL port of that name.
     */
    @WebEndpoint(name = "RSSoapServiceSoap12")
    public RSSoapServiceSoap getRSSoapServiceSoap12() {
        return super.getPort(new QName("http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", "RSSoapServiceSoap12"), RSSoapServiceSoap.class);
    }


    
    @WebEndpoint(name = "RSSoapServiceSoap12")
    public RSSoapServiceSoap getRSSoapServiceSoap12(WebServiceFeature... features) {
        return super.getPort(new QName("http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", "RSSoapServiceSoap12"), RSSoapServiceSoap.class, features);
    }

}
