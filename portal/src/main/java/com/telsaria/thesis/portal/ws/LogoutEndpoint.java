/*
 * Reads the sessionId element of a SOAP payload as a UUID and asks the injected LoginWebService to
 * end that session. It returns null, so no response payload is sent.
 */
package com.telsaria.thesis.portal.ws;

import com.telsaria.cuba.core.global.UuidProvider;

import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public class LogoutEndpoint extends AbstractDom4jPayloadEndpoint {
	/**
	 * Must be set through setService before any request is handled.
	 */
	private LoginWebService service;

	public void setService(LoginWebService service) {
		this.service = service;
	}

	@Override
	protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
		UUID sessionId = UuidProvider.fromString(requestElement.element("sessionId").getText());
		service.logout(sessionId);
		return null;
	}
}
