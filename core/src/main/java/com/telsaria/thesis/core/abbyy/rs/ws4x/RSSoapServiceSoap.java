/*
 * Declares the SOAP client contract for a remote service that runs named workflows on submitted
 * files; JAX-WS builds a proxy from it, and each call's arguments are wrapped in the class named
 * by its @RequestWrapper, while the reply is read from the class named by its @ResponseWrapper.
 * Two calling styles appear: processFile and processTicket return an XmlResult in a single call,
 * while startProcessFile and startProcessTicket return only a String. getJobState, getJobResult
 * and deleteJob each take a location plus a String jobId. createTicket produces an XmlTicket from
 * a location and workflow name, in the same form processTicket and startProcessTicket accept.
 * getWorkflows lists names as an ArrayOfString for a serverLocation, and the two doNothing methods
 * take only stub collection types and return nothing, which brings those types into the binding
 * through their signatures.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", name = "RSSoapServiceSoap")
@XmlSeeAlso({
    // Listing the package ObjectFactory makes JAXB load it when the context is built, so types it
    // registers become known even when no method signature names them directly, for example
    // subclasses reached only through a base type.
    com.telsaria.thesis.core.abbyy.rs.ws4x.ObjectFactory.class
})
public interface RSSoapServiceSoap {


    /**
     * 
     * @param stub
     */
    @WebMethod(operationName = "DoNothingMethod", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/DoNothingMethod")
    @RequestWrapper(localName = "DoNothingMethod", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.DoNothingMethod")
    @ResponseWrapper(localName = "DoNothingMethodResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.DoNothingMethodResponse")
    public void doNothingMethod(
        @WebParam(name = "stub", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        StubFormatsCollection stub);

    /**
     * 
     * @param stub
     */
    @WebMethod(operationName = "DoNothingMethod2", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/DoNothingMethod2")
    @RequestWrapper(localName = "DoNothingMethod2", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.DoNothingMethod2")
    @ResponseWrapper(localName = "DoNothingMethod2Response", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.DoNothingMethod2Response")
    public void doNothingMethod2(
        @WebParam(name = "stub", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        StubDocumentAttributesCollection stub);

    /**
     * 
     * @param serverLocation
     * @return
     *     returns com.telsaria.thesis.core.abbyy.rs.ws4x.ArrayOfString
     */
    @WebMethod(operationName = "GetWorkflows", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/GetWorkflows")
    @WebResult(name = "GetWorkflowsResult", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
    @RequestWrapper(localName = "GetWorkflows", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.GetWorkflows")
    @ResponseWrapper(localName = "GetWorkflowsResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.GetWorkflowsResponse")
    public ArrayOfString getWorkflows(
        @WebParam(name = "serverLocation", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String serverLocation);

    /**
     * 
     * @param workflowName
     * @param file
     * @param location
     * @return
     *     returns com.telsaria.thesis.core.abbyy.rs.ws4x.XmlResult
     */
    @WebMethod(operationName = "ProcessFile", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/ProcessFile")
    @WebResult(name = "ProcessFileResult", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
    @RequestWrapper(localName = "ProcessFile", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.ProcessFile")
    @ResponseWrapper(localName = "ProcessFileResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.ProcessFileResponse")
    public XmlResult processFile(
        @WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String location,
        @WebParam(name = "workflowName", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String workflowName,
        @WebParam(name = "file", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        FileContainer file);

    /**
     * 
     * @param workflowName
     * @param file
     * @param location
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "StartProcessFile", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/StartProcessFile")
    @WebResult(name = "StartProcessFileResult", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
    @RequestWrapper(localName = "StartProcessFile", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.StartProcessFile")
    @ResponseWrapper(localName = "StartProcessFileResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.StartProcessFileResponse")
    public String startProcessFile(
        @WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String location,
        @WebParam(name = "workflowName", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String workflowName,
        @WebParam(name = "file", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        FileContainer file);

    /**
     * 
     * @param location
     * @param workflowName
     * @return
     *     returns com.telsaria.thesis.core.abbyy.rs.ws4x.XmlTicket
     */
    @WebMethod(operationName = "CreateTicket", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/CreateTicket")
    @WebResult(name = "CreateTicketResult", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
    @RequestWrapper(localName = "CreateTicket", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.CreateTicket")
    @ResponseWrapper(localName = "CreateTicketResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.CreateTicketResponse")
    public XmlTicket createTicket(
        @WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String location,
        @WebParam(name = "workflowName", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String workflowName);

    /**
     * 
     * @param ticket
     * @param workflowName
     * @param location
     * @return
     *     returns com.telsaria.thesis.core.abbyy.rs.ws4x.XmlResult
     */
    @WebMethod(operationName = "ProcessTicket", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/ProcessTicket")
    @WebResult(name = "ProcessTicketResult", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
    @RequestWrapper(localName = "ProcessTicket", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.ProcessTicket")
    @ResponseWrapper(localName = "ProcessTicketResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.ProcessTicketResponse")
    public XmlResult processTicket(
        @WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String location,
        @WebParam(name = "workflowName", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String workflowName,
        @WebParam(name = "ticket", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        XmlTicket ticket);

    /**
     * 
     * @param ticket
     * @param workflowName
     * @param location
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "StartProcessTicket", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/StartProcessTicket")
    @WebResult(name = "StartProcessTicketResult", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
    @RequestWrapper(localName = "StartProcessTicket", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.StartProcessTicket")
    @ResponseWrapper(localName = "StartProcessTicketResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.StartProcessTicketResponse")
    public String startProcessTicket(
        @WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String location,
        @WebParam(name = "workflowName", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String workflowName,
        @WebParam(name = "ticket", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        XmlTicket ticket);

    /**
     * 
     * @param jobId
     * @param location
     * @return
     *     returns com.telsaria.thesis.core.abbyy.rs.ws4x.JobStateEnum
     */
    @WebMethod(operationName = "GetJobState", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/GetJobState")
    @WebResult(name = "GetJobStateResult", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
    @RequestWrapper(localName = "GetJobState", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.GetJobState")
    @ResponseWrapper(localName = "GetJobStateResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.GetJobStateResponse")
    public JobStateEnum getJobState(
        @WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String location,
        @WebParam(name = "jobId", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String jobId);

    /**
     * 
     * @param resultLocation
     * @param jobId
     * @param location
     * @return
     *     returns com.telsaria.thesis.core.abbyy.rs.ws4x.XmlResult
     */
    @WebMethod(operationName = "GetJobResult", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/GetJobResult")
    @WebResult(name = "GetJobResultResult", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
    @RequestWrapper(localName = "GetJobResult", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.GetJobResult")
    @ResponseWrapper(localName = "GetJobResultResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.GetJobResultResponse")
    public XmlResult getJobResult(
        @WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String location,
        @WebParam(name = "jobId", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String jobId,
        @WebParam(name = "resultLocation", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String resultLocation);

    /**
     * 
     * @param jobId
     * @param location
     */
    @WebMethod(operationName = "DeleteJob", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/DeleteJob")
    @RequestWrapper(localName = "DeleteJob", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.DeleteJob")
    @ResponseWrapper(localName = "DeleteJobResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyy.rs.ws4x.DeleteJobResponse")
    public void deleteJob(
        @WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String location,
        @WebParam(name = "jobId", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String jobId);

}
