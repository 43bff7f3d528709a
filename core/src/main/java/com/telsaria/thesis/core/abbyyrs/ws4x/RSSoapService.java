/*
 * Builds client proxies for the SOAP service described by a WSDL document. A static initializer
 * parses the built-in WSDL URL once. Constructors that take no URL go through __getWsdlLocation,
 * which rethrows a stored error if that parse failed, while the other constructors accept a
 * caller's URL and an optional service name. Each getter asks the base Service for a port by QName
 * and returns it typed as RSSoapServiceSoap.
 */
package com.telsaria.thesis.core.abbyyrs.ws4x;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

/**
 * The wsdlLocation here and the URL parsed in the static block are the same string, so change both
 * together.
 */
@WebServiceClient(name = "RSSoapService", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", wsdlLocation = "http://192.168.44.90/Recognition4WS/RSSoapService.asmx?wsdl")
public class RSSoapService extends Service {

    private final static URL RSSOAPSERVICE_WSDL_LOCATION;
    /**
     * After class initialization exactly one of these two fields is non-null: the URL on success,
     * or the wrapped exception when the string is malformed.
     */
    private final static WebServiceException RSSOAPSERVICE_EXCEPTION;
    private final static QName RSSOAPSERVICE_QNAME = new QName("http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", "RSSoapService");

    static {
        URL url = null;
        WebServiceException e = null;
        // The failure is kept rather than thrown, so loading the class cannot fail; it surfaces
        // later, and only when a constructor needs the default location.
        try {
            url = new URL("http://192.168.44.90/Recognition4WS/RSSoapService.asmx?wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        RSSOAPSERVICE_WSDL_LOCATION = url;
        RSSOAPSERVICE_EXCEPTION = e;
    }

    /**
     * Throws the stored WebServiceException if the built-in URL was malformed; otherwise the
     * Service constructor reads the WSDL from that location.
     */
    public RSSoapService() {
        super(__getWsdlLocation(), RSSOAPSERVICE_QNAME);
    }

    public RSSoapService(WebServiceFeature... features) {
        super(__getWsdlLocation(), RSSOAPSERVICE_QNAME, features);
    }

    /**
     * A caller-supplied location skips __getWsdlLocation, so it works even when the built-in URL
     * could not be parsed.
     */
    public RSSoapService(URL wsdlLocation) {
        super(wsdlLocation, RSSOAPSERVICE_QNAME);
    }

    public RSSoapService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, RSSOAPSERVICE_QNAME, features);
    }

    public RSSoapService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public RSSoapService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     *
     * @return
     *     returns RSSoapServiceSoap
     */
    @WebEndpoint(name = "RSSoapServiceSoap")
    public RSSoapServiceSoap getRSSoapServiceSoap() {
        // Selects the WSDL port named RSSoapServiceSoap; a new QName is built on every call.
        return super.getPort(new QName("http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", "RSSoapServiceSoap"), RSSoapServiceSoap.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code>  parameter will have their default values.
     * @return
     *     returns RSSoapServiceSoap
     */
    @WebEndpoint(name = "RSSoapServiceSoap")
    public RSSoapServiceSoap getRSSoapServiceSoap(WebServiceFeature... features) {
        return super.getPort(new QName("http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", "RSSoapServiceSoap"), RSSoapServiceSoap.class, features);
    }

    /**
     *
     * @return
     *     returns RSSoapServiceSoap
     */
    @WebEndpoint(name = "RSSoapServiceSoap12")
    public RSSoapServiceSoap getRSSoapServiceSoap12() {
        // Returns the same interface as getRSSoapServiceSoap, but through the port named
        // RSSoapServiceSoap12, so the port chosen decides which endpoint and binding from the WSDL
        // the proxy follows.
        return super.getPort(new QName("http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", "RSSoapServiceSoap12"), RSSoapServiceSoap.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code>  parameter will have their default values.
     * @return
     *     returns RSSoapServiceSoap
     */
    @WebEndpoint(name = "RSSoapServiceSoap12")
    public RSSoapServiceSoap getRSSoapServiceSoap12(WebServiceFeature... features) {
        return super.getPort(new QName("http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", "RSSoapServiceSoap12"), RSSoapServiceSoap.class, features);
    }

    /**
     * Called inside super(...) argument lists, so it must be static; it throws the same exception
     * instance on every call.
     */
    private static URL __getWsdlLocation() {
        if (RSSOAPSERVICE_EXCEPTION!= null) {
            throw RSSOAPSERVICE_EXCEPTION;
        }
        return RSSOAPSERVICE_WSDL_LOCATION;
    }

}
