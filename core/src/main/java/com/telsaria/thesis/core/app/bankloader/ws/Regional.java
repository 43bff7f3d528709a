/*
 * JAX-WS client interface for a single parameterless operation, RegionsList, whose result holds a
 * mixed, lax-bound content list that the caller reads itself.
 */
package com.telsaria.thesis.core.app.bankloader.ws;

import javax.jws.WebMethod;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The port type name used on the wire is RegionInfoService, not the Java interface name, and it is
 * this name that must match the service description.
 */
@WebService(name = "RegionInfoService", targetNamespace = "http://web.cbr.ru/")
@XmlSeeAlso({
    ObjectFactory.class
})
public interface Regional {


    /**
     * 
     * @return
     *     returns RegionsListResponse.RegionsListResult
     */
    @WebMethod(operationName = "RegionsList", action = "http://web.cbr.ru/RegionsList")
    @WebResult(name = "RegionsListResult", targetNamespace = "http://web.cbr.ru/")
    @RequestWrapper(localName = "RegionsList", targetNamespace = "http://web.cbr.ru/", className = "RegionsList")
    @ResponseWrapper(localName = "RegionsListResponse", targetNamespace = "http://web.cbr.ru/", className = "RegionsListResponse")
    public RegionsListResponse.RegionsListResult regionsList();

}
