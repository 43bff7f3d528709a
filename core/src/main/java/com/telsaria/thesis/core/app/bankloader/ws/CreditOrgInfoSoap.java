/*
 * JAX-WS client interface for three SOAP operations. For each call, the proxy wraps the argument
 * in the bean named by RequestWrapper, reads the ResponseWrapper bean, and returns that bean's
 * single result field. bicToIntCode returns a double, the same type that creditInfoByIntCodeXML
 * takes as its internal code. The two XML operations return a result object whose content is a
 * mixed list of text and lax-bound elements, which callers must read themselves.
 */
package com.telsaria.thesis.core.app.bankloader.ws;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * This target namespace is the same one that package-info declares for the package's beans, so the
 * operation elements and the wrapper fields use one namespace.
 */
@WebService(name = "CreditOrgInfoSoap", targetNamespace = "http://web.cbr.ru/")
@XmlSeeAlso({
    // Adds every class that ObjectFactory creates to the JAXB context, so the wrapper and result
    // classes are known when the proxy marshals and unmarshals messages.
    ObjectFactory.class
})
public interface CreditOrgInfoSoap {


    /**
     * 
     * @param bicCode
     * @return
     *     returns double
     */
    @WebMethod(operationName = "BicToIntCode", action = "http://web.cbr.ru/BicToIntCode")
    @WebResult(name = "BicToIntCodeResult", targetNamespace = "http://web.cbr.ru/")
    @RequestWrapper(localName = "BicToIntCode", targetNamespace = "http://web.cbr.ru/", className = "BicToIntCode")
    @ResponseWrapper(localName = "BicToIntCodeResponse", targetNamespace = "http://web.cbr.ru/", className = "BicToIntCodeResponse")
    public double bicToIntCode(@WebParam(name = "BicCode", targetNamespace = "http://web.cbr.ru/")
        String bicCode);

    /**
     * 
     * @return
     *     returns RegionsEnumXMLResponse.RegionsEnumXMLResult
     */
    @WebMethod(operationName = "RegionsEnumXML", action = "http://web.cbr.ru/RegionsEnumXML")
    @WebResult(name = "RegionsEnumXMLResult", targetNamespace = "http://web.cbr.ru/")
    @RequestWrapper(localName = "RegionsEnumXML", targetNamespace = "http://web.cbr.ru/", className = "RegionsEnumXML")
    @ResponseWrapper(localName = "RegionsEnumXMLResponse", targetNamespace = "http://web.cbr.ru/", className = "RegionsEnumXMLResponse")
    public RegionsEnumXMLResponse.RegionsEnumXMLResult regionsEnumXML();

    /**
     * 
     * @param internalCode
     * @return
     *     returns CreditInfoByIntCodeXMLResponse.CreditInfoByIntCodeXMLResult
     */
    @WebMethod(operationName = "CreditInfoByIntCodeXML", action = "http://web.cbr.ru/CreditInfoByIntCodeXML")
    @WebResult(name = "CreditInfoByIntCodeXMLResult", targetNamespace = "http://web.cbr.ru/")
    @RequestWrapper(localName = "CreditInfoByIntCodeXML", targetNamespace = "http://web.cbr.ru/", className = "CreditInfoByIntCodeXML")
    @ResponseWrapper(localName = "CreditInfoByIntCodeXMLResponse", targetNamespace = "http://web.cbr.ru/", className = "CreditInfoByIntCodeXMLResponse")
    public CreditInfoByIntCodeXMLResponse.CreditInfoByIntCodeXMLResult creditInfoByIntCodeXML(
        @WebParam(name = "InternalCode", targetNamespace = "http://web.cbr.ru/")
        double internalCode);

}
