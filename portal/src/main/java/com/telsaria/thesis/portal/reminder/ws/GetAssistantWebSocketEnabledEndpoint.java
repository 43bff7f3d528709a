/*
 * Reports whether the assistant should use a web socket, based on the
 * "thesis.assistant.useWebSocket" application property. The request body is ignored and
 * authenticate is never called, so no session is needed. Any failure is logged and rethrown.
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.core.sys.AppContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public class GetAssistantWebSocketEnabledEndpoint extends AbstractDom4jPayloadEndpoint {
    private Log log = LogFactory.getLog(GetReminderVersionEndpoint.class);
    private ReminderWebService service;

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            Element element = responseDocument.addElement("GetAssistantWebSocketEnabledResponse", "http://www.telsaria.com/schema/thesis/reminder");
            String enabled = AppContext.getProperty("thesis.assistant.useWebSocket");
            // An unset property counts as enabled, so the text defaults to "true". Any other value
            // is returned as written, without validation.
            element.setText(enabled == null ? "true" : enabled);
            return element;
        } catch (Exception e) {
            log.error(String.format("%s: %s", getClass().getSimpleName(), e.getMessage()), e);
            throw e;
        }
    }
}
