/*
 * JAX-WS client factory for the recognition SOAP service. It resolves a WSDL location, binds it to
 * a fixed service QName, and hands out typed RSSoapServiceSoap proxies for either of two
 * endpoints. Constructors without a URL use a WSDL URL parsed once in a static initializer. The
 * other constructors take the caller's URL and, optionally, a different service name. Each getter
 * builds the port QName and asks Service.getPort for a proxy of the same interface.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "RSSoapService", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", wsdlLocation = "http://192.168.44.90/Recognition4WS/RSSoapService.asmx?wsdl")
public class RSSoapService
    extends Service
{

    /**
     * Parsed once when the class loads. It is null if the URL string was malformed, and the
     * exception field then holds the cause.
     */
    private final static URL RSSOAPSERVICE_WSDL_LOCATION;
    private final static WebServiceException RSSOAPSERVICE_EXCEPTION;
    private final static QName RSSOAPSERVICE_QNAME = new QName("http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", "RSSoapService");

    static {
        // Locals collect the outcome so that both final static fields are assigned exactly once,
        // whether or not parsing fails.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://192.168.44.90/Recognition4WS/RSSoapService.asmx?wsdl");
        } catch (MalformedURLException ex) {
            // The malformed URL is not thrown here, which would fail class loading. It is wrapped
            // and stored, so only the constructors needing the default location fail, and only
            // when they are called.
            e = new WebServiceException(ex);
        }
        RSSOAPSERVICE_WSDL_LOCATION = url;
        RSSOAPSERVICE_EXCEPTION = e;
    }

    /**
     * Uses the built-in WSDL location, so it throws the stored WebServiceException if that URL
     * failed to parse; the varargs constructor behaves the same.
     */
    public RSSoapService() {
        super(__getWsdlLocation(), RSSOAPSERVICE_QNAME);
    }

    public RSSoapService(WebServiceFeature... features) {
        super(__getWsdlLocation(), RSSOAPSERVICE_QNAME, features);
    }

    /**
     * Passing a WSDL URL skips the built-in location entirely, so this constructor and those below
     * still work if that location failed to parse.
     */
    public RSSoapService(URL wsdlLocation) {
        super(wsdlLocation, RSSOAPSERVICE_QNAME);
    }

    public RSSoapService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, RSSOAPSERVICE_QNAME, features);
    }

    /**
     * Lets the caller replace the default service QName as well as the WSDL URL.
     */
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
        // Both endpoint getters return the same RSSoapServiceSoap interface and differ only in the
        // port QName they request.
        return super.getPort(new QName("http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", "RSSoapServiceSoap"), RSSoapServiceSoap.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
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
        // Requests the port named RSSoapServiceSoap12 instead of RSSoapServiceSoap, under the same
        // namespace and interface.
        return super.getPort(new QName("http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", "RSSoapServiceSoap12"), RSSoapServiceSoap.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns RSSoapServiceSoap
     */
    @WebEndpoint(name = "RSSoapServiceSoap12")
    public RSSoapServiceSoap getRSSoapServiceSoap12(WebServiceFeature... features) {
        return super.getPort(new QName("http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", "RSSoapServiceSoap12"), RSSoapServiceSoap.class, features);
    }

    /**
     * Rethrows the same stored exception instance on every call when the default URL failed to
     * parse. Otherwise it returns the parsed URL.
     */
    private static URL __getWsdlLocation() {
        if (RSSOAPSERVICE_EXCEPTION!= null) {
            throw RSSOAPSERVICE_EXCEPTION;
        }
        return RSSOAPSERVICE_WSDL_LOCATION;
    }

}
