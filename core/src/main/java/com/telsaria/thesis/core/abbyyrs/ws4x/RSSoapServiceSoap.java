/*
 * Declares the remote operations that a proxy from RSSoapService exposes. Each call is sent inside
 * the wrapper bean named in @RequestWrapper, and the reply is read back from the @ResponseWrapper
 * bean, such as StartProcessFile and StartProcessFileResponse. Work can go two ways: processFile
 * and processTicket return an XmlResult directly, while startProcessFile and startProcessTicket
 * return only a String, and getJobState, getJobResult and deleteJob address work by a String
 * jobId. The XmlTicket taken by processTicket and startProcessTicket is the type that createTicket
 * returns. Every method except the two stub methods takes a location string as its first argument.
 */
package com.telsaria.thesis.core.abbyyrs.ws4x;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "RSSoapServiceSoap", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
@XmlSeeAlso({
    // Makes JAXB load ObjectFactory along with this interface, so the element factories it
    // declares are known when the proxy builds its binding context.
    ObjectFactory.class
})
public interface RSSoapServiceSoap {


    /**
     * Stub operation that takes a StubFormatsCollection and returns nothing.
     * 
     * 
     * @param stub
     */
    @WebMethod(operationName = "DoNothingMethod", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/DoNothingMethod")
    @RequestWrapper(localName = "DoNothingMethod", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.DoNothingMethod")
    @ResponseWrapper(localName = "DoNothingMethodResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.DoNothingMethodResponse")
    public void doNothingMethod(
        @WebParam(name = "stub", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        StubFormatsCollection stub);

    /**
     * Stub operation that takes a StubDocumentAttributesCollection and returns nothing.
     * 
     * 
     * @param stub
     */
    @WebMethod(operationName = "DoNothingMethod2", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/DoNothingMethod2")
    @RequestWrapper(localName = "DoNothingMethod2", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.DoNothingMethod2")
    @ResponseWrapper(localName = "DoNothingMethod2Response", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.DoNothingMethod2Response")
    public void doNothingMethod2(
        @WebParam(name = "stub", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        StubDocumentAttributesCollection stub);

    /**
     * Returns the names of the workflows available at serverLocation.
     * 
     * 
     * @param serverLocation
     * @return
     *     returns ArrayOfString
     */
    @WebMethod(operationName = "GetWorkflows", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/GetWorkflows")
    @WebResult(name = "GetWorkflowsResult", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
    @RequestWrapper(localName = "GetWorkflows", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.GetWorkflows")
    @ResponseWrapper(localName = "GetWorkflowsResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.GetWorkflowsResponse")
    public ArrayOfString getWorkflows(
        @WebParam(name = "serverLocation", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String serverLocation);

    /**
     * Processes the file with the given workflow and returns the result.
     * 
     * 
     * @param location
     * @param workflowName
     * @param file
     * @return
     *     returns XmlResult
     */
    @WebMethod(operationName = "ProcessFile", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/ProcessFile")
    @WebResult(name = "ProcessFileResult", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
    @RequestWrapper(localName = "ProcessFile", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.ProcessFile")
    @ResponseWrapper(localName = "ProcessFileResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.ProcessFileResponse")
    public XmlResult processFile(
        @WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String location,
        @WebParam(name = "workflowName", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String workflowName,
        @WebParam(name = "file", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        FileContainer file);

    /**
     * Starts processing the file with the given workflow and returns an identifier.
     * 
     * 
     * @param location
     * @param workflowName
     * @param file
     * @return
     *     returns String
     */
    @WebMethod(operationName = "StartProcessFile", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/StartProcessFile")
    @WebResult(name = "StartProcessFileResult", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
    @RequestWrapper(localName = "StartProcessFile", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.StartProcessFile")
    @ResponseWrapper(localName = "StartProcessFileResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.StartProcessFileResponse")
    public String startProcessFile(
        @WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String location,
        @WebParam(name = "workflowName", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String workflowName,
        @WebParam(name = "file", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        FileContainer file);

    /**
     * Creates a processing ticket for the given location and workflow.
     * 
     * 
     * @param location
     * @param workflowName
     * @return
     *     returns XmlTicket
     */
    @WebMethod(operationName = "CreateTicket", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/CreateTicket")
    @WebResult(name = "CreateTicketResult", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
    @RequestWrapper(localName = "CreateTicket", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.CreateTicket")
    @ResponseWrapper(localName = "CreateTicketResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.CreateTicketResponse")
    public XmlTicket createTicket(
        @WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String location,
        @WebParam(name = "workflowName", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String workflowName);

    /**
     * Processes the ticket with the given workflow and returns the result.
     * 
     * 
     * @param location
     * @param workflowName
     * @param ticket
     * @return
     *     returns XmlResult
     */
    @WebMethod(operationName = "ProcessTicket", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/ProcessTicket")
    @WebResult(name = "ProcessTicketResult", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
    @RequestWrapper(localName = "ProcessTicket", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.ProcessTicket")
    @ResponseWrapper(localName = "ProcessTicketResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.ProcessTicketResponse")
    public XmlResult processTicket(
        @WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String location,
        @WebParam(name = "workflowName", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String workflowName,
        @WebParam(name = "ticket", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        XmlTicket ticket);

    /**
     * Starts processing the ticket with the given workflow and returns an identifier.
     * 
     * 
     * @param location
     * @param workflowName
     * @param ticket
     * @return
     *     returns String
     */
    @WebMethod(operationName = "StartProcessTicket", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/StartProcessTicket")
    @WebResult(name = "StartProcessTicketResult", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
    @RequestWrapper(localName = "StartProcessTicket", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.StartProcessTicket")
    @ResponseWrapper(localName = "StartProcessTicketResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.StartProcessTicketResponse")
    public String startProcessTicket(
        @WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String location,
        @WebParam(name = "workflowName", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String workflowName,
        @WebParam(name = "ticket", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        XmlTicket ticket);

    /**
     * Returns the current state of a job.
     * 
     * 
     * @param location
     * @param jobId
     * @return
     *     returns JobStateEnum
     */
    @WebMethod(operationName = "GetJobState", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/GetJobState")
    @WebResult(name = "GetJobStateResult", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
    @RequestWrapper(localName = "GetJobState", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.GetJobState")
    @ResponseWrapper(localName = "GetJobStateResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.GetJobStateResponse")
    public JobStateEnum getJobState(
        @WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String location,
        @WebParam(name = "jobId", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String jobId);

    /**
     * Returns the processing result of a job.
     * 
     * 
     * @param location
     * @param jobId
     * @param resultLocation
     * @return
     *     returns XmlResult
     */
    @WebMethod(operationName = "GetJobResult", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/GetJobResult")
    @WebResult(name = "GetJobResultResult", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
    @RequestWrapper(localName = "GetJobResult", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.GetJobResult")
    @ResponseWrapper(localName = "GetJobResultResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.GetJobResultResponse")
    public XmlResult getJobResult(
        @WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String location,
        @WebParam(name = "jobId", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String jobId,
        @WebParam(name = "resultLocation", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String resultLocation);

    /**
     * Deletes a job.
     * 
     * 
     * @param location
     * @param jobId
     */
    @WebMethod(operationName = "DeleteJob", action = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml/DeleteJob")
    @RequestWrapper(localName = "DeleteJob", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.DeleteJob")
    @ResponseWrapper(localName = "DeleteJobResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", className = "com.telsaria.thesis.core.abbyyrs.ws4x.DeleteJobResponse")
    public void deleteJob(
        @WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String location,
        @WebParam(name = "jobId", targetNamespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml")
        String jobId);

}
