/*
 * JAX-WS client entry point. It is built from a WSDL location and a service name, and it hands out
 * proxies that implement RSSoapServiceSoap, through which callers reach the remote operations.
 * Both accessor pairs return that same interface and differ only in which WSDL port they request.
 * The variants that take features pass WebServiceFeature settings on to the proxy.
 */
package com.telsaria.thesis.core.abbyyrs.ws;

import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "RSSoapService", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
public class RSSoapService extends Service {

	private final static Logger logger = Logger.getLogger(RSSoapService.class.getName());

	/**
	 * Both arguments go to Service, which reads the WSDL at the URL; the QName must name a service
	 * in that WSDL.
	 */
	public RSSoapService(URL wsdlLocation, QName serviceName) {
		super(wsdlLocation, serviceName);
	}

	@WebEndpoint(name = "RSSoapServiceSoap")
	public RSSoapServiceSoap getRSSoapServiceSoap() {
		return super.getPort(new QName("http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", "RSSoapServiceSoap"),
				RSSoapServiceSoap.class);
	}

	@WebEndpoint(name = "RSSoapServiceSoap")
	public RSSoapServiceSoap getRSSoapServiceSoap(WebServiceFeature... features) {
		return super.getPort(new QName("http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", "RSSoapServiceSoap"),
				RSSoapServiceSoap.class, features);
	}

	/**
	 * Asks for the port named RSSoapServiceSoap12; its binding comes from that port's entry in the
	 * WSDL.
	 */
	@WebEndpoint(name = "RSSoapServiceSoap12")
	public RSSoapServiceSoap getRSSoapServiceSoap12() {
		return super.getPort(new QName("http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", "RSSoapServiceSoap12"),
				RSSoapServiceSoap.class);
	}

	@WebEndpoint(name = "RSSoapServiceSoap12")
	public RSSoapServiceSoap getRSSoapServiceSoap12(WebServiceFeature... features) {
		return super.getPort(new QName("http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", "RSSoapServiceSoap12"),
				RSSoapServiceSoap.class, features);
	}

}
