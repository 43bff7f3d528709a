/*
 * Service endpoint interface that JAX-WS turns into the client proxy RSSoapService returns. Each
 * call is sent inside an element named by its RequestWrapper, with a SOAPAction header taken from
 * its action attribute, and the reply is unwrapped into the WebResult type. There are two ways to
 * process a file: send it directly to processFile, or get an XmlTicket from createTicket and pass
 * it to processTicket. Both ways return an XmlResult. @XmlSeeAlso adds the ObjectFactory types to
 * the JAXB context used for marshalling.
 */
package com.telsaria.thesis.core.abbyyrs.ws;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "RSSoapServiceSoap", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
@XmlSeeAlso({ObjectFactory.class})
public interface RSSoapServiceSoap {

	// Takes only a StubFormatsCollection and returns nothing. Naming that type in a signature
	// makes JAX-WS bind it, so it and the types it refers to become part of the binding.
	@WebMethod(operationName = "DoNothingMethod", action = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml/DoNothingMethod")
	@RequestWrapper(localName = "DoNothingMethod", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.abbyyrs.jax.DoNothingMethod")
	@ResponseWrapper(localName = "DoNothingMethodResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.abbyyrs.jax.DoNothingMethodResponse")
	public void doNothingMethod(
			@WebParam(name = "stub", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
			StubFormatsCollection stub
			);

	// Plays the same role for StubDocumentAttributesCollection: there is no result, and the only
	// visible effect is that the parameter type joins the binding.
	@WebMethod(operationName = "DoNothingMethod2", action = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml/DoNothingMethod2")
	@RequestWrapper(localName = "DoNothingMethod2", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.abbyyrs.jax.DoNothingMethod2")
	@ResponseWrapper(localName = "DoNothingMethod2Response", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.abbyyrs.jax.DoNothingMethod2Response")
	public void doNothingMethod2(
			@WebParam(name = "stub", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
			StubDocumentAttributesCollection stub
			);

	// Sends serverLocation inside a GetWorkflows element and returns the strings carried in
	// GetWorkflowsResult as an ArrayOfString.
	@WebMethod(operationName = "GetWorkflows", action = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml/GetWorkflows")
	@WebResult(name = "GetWorkflowsResult", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
	@RequestWrapper(localName = "GetWorkflows", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.abbyyrs.jax.GetWorkflows")
	@ResponseWrapper(localName = "GetWorkflowsResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.abbyyrs.jax.GetWorkflowsResponse")
	public ArrayOfString getWorkflows(
			@WebParam(name = "serverLocation", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")String serverLocation
			);

	// Single-call path. The three parameters become children of the ProcessFile wrapper in this
	// order, matching ProcessFile's propOrder, and the XmlResult is read from ProcessFileResult in
	// the same exchange.
	@WebMethod(operationName = "ProcessFile", action = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml/ProcessFile")
	@WebResult(name = "ProcessFileResult", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
	@RequestWrapper(localName = "ProcessFile", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.abbyyrs.jax.ProcessFile")
	@ResponseWrapper(localName = "ProcessFileResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.abbyyrs.jax.ProcessFileResponse")
	public XmlResult processFile(
			@WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")String location,
			@WebParam(name = "workflowName", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")String workflowName,
			@WebParam(name = "file", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")FileContainer file
			);

	// First step of the ticket path: it sends a location and workflow name and returns an
	// XmlTicket, the type processTicket accepts.
	@WebMethod(operationName = "CreateTicket", action = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml/CreateTicket")
	@WebResult(name = "CreateTicketResult", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
	@RequestWrapper(localName = "CreateTicket", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.abbyyrs.jax.CreateTicket")
	@ResponseWrapper(localName = "CreateTicketResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.abbyyrs.jax.CreateTicketResponse")
	public XmlTicket createTicket(
			@WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
			String location,
			@WebParam(name = "workflowName", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
			String workflowName
			);

	// Second step of the ticket path: it sends the location, workflowName and ticket in
	// ProcessTicket's propOrder order and returns the XmlResult read from ProcessTicketResult.
	@WebMethod(operationName = "ProcessTicket", action = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml/ProcessTicket")
	@WebResult(name = "ProcessTicketResult", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
	@RequestWrapper(localName = "ProcessTicket", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.abbyyrs.jax.ProcessTicket")
	@ResponseWrapper(localName = "ProcessTicketResponse", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", className = "com.telsaria.thesis.abbyyrs.jax.ProcessTicketResponse")
	public XmlResult processTicket(
			@WebParam(name = "location", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
			String location,
			@WebParam(name = "workflowName", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
			String workflowName,
			@WebParam(name = "ticket", targetNamespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml")
			XmlTicket ticket
			);

}
