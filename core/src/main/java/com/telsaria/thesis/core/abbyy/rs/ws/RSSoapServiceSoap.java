/*
 * Service endpoint interface whose methods JAX-WS turns into SOAP calls on a proxy obtained from
 * RSSoapService. Each method is a wrapped operation: its parameters become child elements of a
 * request element named after the operation, and the result is unwrapped from the matching
 * Response element. createTicket returns an XmlTicket, the type that processTicket takes.
 * processFile sends a file with location and workflowName in a single call. getWorkflows returns
 * strings in an ArrayOfString.
 */
package com.telsaria.thesis.core.abbyy.rs.ws;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Registers ObjectFactory with the JAXB context, so the element types it creates are known when
 * messages are marshalled and unmarshalled.
 */
@WebService(name = "RSSoapServiceSoap", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
@XmlSeeAlso({
    ObjectFactory.class
})
public interface RSSoapServiceSoap {
    // Returns void and has no @WebResult, so the response wrapper carries no value. The action is
    // the namespace followed by the operation name.
    @WebMethod(operationName = "DoNothingMethod", action = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml/DoNothingMethod")
    @RequestWrapper(localName = "DoNothingMethod", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.rs.jax.DoNothingMethod")
    @ResponseWrapper(localName = "DoNothingMethodResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.rs.jax.DoNothingMethodResponse")
    public void doNothingMethod(
        @WebParam(name = "stub", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
        StubFormatsCollection stub);

    // Same shape as doNothingMethod, except that the stub argument is a
    // StubDocumentAttributesCollection.
    @WebMethod(operationName = "DoNothingMethod2", action = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml/DoNothingMethod2")
    @RequestWrapper(localName = "DoNothingMethod2", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.rs.jax.DoNothingMethod2")
    @ResponseWrapper(localName = "DoNothingMethod2Response", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.rs.jax.DoNothingMethod2Response")
    public void doNothingMethod2(
        @WebParam(name = "stub", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
        StubDocumentAttributesCollection stub);

    // serverLocation is sent as a single string element, and the GetWorkflowsResult element of the
    // reply is unmarshalled into ArrayOfString.
    @WebMethod(operationName = "GetWorkflows", action = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml/GetWorkflows")
    @WebResult(name = "GetWorkflowsResult", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
    @RequestWrapper(localName = "GetWorkflows", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.rs.jax.GetWorkflows")
    @ResponseWrapper(localName = "GetWorkflowsResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.rs.jax.GetWorkflowsResponse")
    public ArrayOfString getWorkflows(
        @WebParam(name = "serverLocation", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
        String serverLocation);

    // location, workflowName and file are sent in that order as children of the ProcessFile
    // wrapper. The ProcessFileResult element comes back as an XmlResult.
    @WebMethod(operationName = "ProcessFile", action = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml/ProcessFile")
    @WebResult(name = "ProcessFileResult", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
    @RequestWrapper(localName = "ProcessFile", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.rs.jax.ProcessFile")
    @ResponseWrapper(localName = "ProcessFileResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.rs.jax.ProcessFileResponse")
    public XmlResult processFile(
        @WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
        String location,
        @WebParam(name = "workflowName", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
        String workflowName,
        @WebParam(name = "file", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
        FileContainer file);

    // Takes the same location and workflowName as processFile but sends no file. The XmlTicket it
    // returns is the argument type of processTicket.
    @WebMethod(operationName = "CreateTicket", action = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml/CreateTicket")
    @WebResult(name = "CreateTicketResult", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
    @RequestWrapper(localName = "CreateTicket", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.rs.jax.CreateTicket")
    @ResponseWrapper(localName = "CreateTicketResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.rs.jax.CreateTicketResponse")
    public XmlTicket createTicket(
        @WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
        String location,
        @WebParam(name = "workflowName", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
        String workflowName);

    // Sends location, workflowName and an XmlTicket. The ProcessTicketResult element of the reply
    // is unwrapped into an XmlResult, the same element that ProcessTicketResponse holds.
    @WebMethod(operationName = "ProcessTicket", action = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml/ProcessTicket")
    @WebResult(name = "ProcessTicketResult", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
    @RequestWrapper(localName = "ProcessTicket", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.rs.jax.ProcessTicket")
    @ResponseWrapper(localName = "ProcessTicketResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.rs.jax.ProcessTicketResponse")
    public XmlResult processTicket(
        @WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
        String location,
        @WebParam(name = "workflowName", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
        String workflowName,
        @WebParam(name = "ticket", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
        XmlTicket ticket);
}
