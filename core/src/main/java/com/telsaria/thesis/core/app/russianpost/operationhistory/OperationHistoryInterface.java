/*
 * Declares the Russian Post operation-history SOAP endpoint as a JAX-WS service interface, so a
 * client proxy generated from it can call a single operation. The caller passes an
 * OperationHistoryRequest and an AuthorizationHeader, both in the data namespace. They travel
 * inside a getOperationHistory wrapper element, and the returned OperationHistoryData is taken out
 * of a getOperationHistoryResponse wrapper. The @Action mapping ties the OperationHistoryFault and
 * AuthorizationFault SOAP faults to their exception classes by fault action URI, and LanguageFault
 * is also declared as thrown.
 */
package com.telsaria.thesis.core.app.russianpost.operationhistory;

import com.telsaria.thesis.core.app.russianpost.operationhistory.data.AuthorizationHeader;
import com.telsaria.thesis.core.app.russianpost.operationhistory.data.OperationHistoryData;
import com.telsaria.thesis.core.app.russianpost.operationhistory.data.OperationHistoryRequest;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Action;
import javax.xml.ws.FaultAction;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Both ObjectFactory classes are listed so the JAXB context knows the wrapper types in the service
 * namespace and the payload types in the data namespace.
 */
@WebService(targetNamespace = "http://russianpost.org/operationhistory", name = "OperationHistory12")
@XmlSeeAlso({com.telsaria.thesis.core.app.russianpost.operationhistory.data.ObjectFactory.class, ObjectFactory.class})
public interface OperationHistoryInterface {
    /**
     * Метод предназначен выдачи детальной информации об отправлении
     */
    @WebResult(name = "OperationHistoryData", targetNamespace = "http://russianpost.org/operationhistory/data")
    @Action(input = "http://russianpost.org/operationhistory/OperationHistory12/getOperationHistoryRequest",
            output = "http://russianpost.org/operationhistory/OperationHistory12/getOperationHistoryResponse",
            fault = {@FaultAction(className = OperationHistoryFault.class,
                    value = "http://russianpost.org/operationhistory/OperationHistory12/getOperationHistory/Fault/OperationHistoryFault"), @FaultAction(className = AuthorizationFault.class, value = "http://russianpost.org/operationhistory/OperationHistory12/getOperationHistory/Fault/AuthorizationFault")})
    @WebMethod
    @RequestWrapper(localName = "getOperationHistory", targetNamespace = "http://russianpost.org/operationhistory", className = "com.telsaria.thesis.core.app.russianpost.operationhistory.GetOperationHistory")
    @ResponseWrapper(localName = "getOperationHistoryResponse", targetNamespace = "http://russianpost.org/operationhistory", className = "com.telsaria.thesis.core.app.russianpost.operationhistory.GetOperationHistoryResponse")
    OperationHistoryData getOperationHistory(@WebParam(
            name = "OperationHistoryRequest", targetNamespace = "http://russianpost.org/operationhistory/data"
    ) OperationHistoryRequest operationHistoryRequest,
                                             @WebParam(name = "AuthorizationHeader", targetNamespace = "http://russianpost.org/operationhistory/data") AuthorizationHeader authorizationHeader) throws AuthorizationFault, LanguageFault, OperationHistoryFault;
}
