/*
 * Answers each request with the fixed text "WEB_SOCKET". It ignores the request and needs no
 * session.
 */
package com.telsaria.thesis.portal.reminder.ws;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public class GetAssistantWebSocketTypeEndpoint extends AbstractDom4jPayloadEndpoint {
    private Log log = LogFactory.getLog(GetReminderVersionEndpoint.class);
    private ReminderWebService service;

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        // The text is constant, so this catch can only see failures while the response element is
        // built.
        try {
            Element element = responseDocument.addElement("GetAssistantWebSocketTypeResponse", "http://www.telsaria.com/schema/thesis/reminder");
            element.setText("WEB_SOCKET");
            return element;
        } catch (Exception e) {
            log.error(String.format("%s: %s", getClass().getSimpleName(), e.getMessage()), e);
            throw e;
        }
    }
}
