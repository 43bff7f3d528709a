/*
 * Returns the assistant web-socket keep-alive timeout as raw text from the property named by
 * WEB_SOCKET_KEEP_ALIVE_TIMEOUT. No session check is made, and the request body is not read.
 * Failures are logged and rethrown.
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.core.sys.AppContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public class GetAssistantWebSocketKeepAliveTimeoutEndpoint extends AbstractDom4jPayloadEndpoint {
    private Log log = LogFactory.getLog(GetReminderVersionEndpoint.class);

    /**
     * Public, so code outside this class can refer to the same property key.
     */
    public static final String WEB_SOCKET_KEEP_ALIVE_TIMEOUT = "thesis.assistant.webSocketKeepAliveTimeout";

    private ReminderWebService service;

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            Element element = responseDocument.addElement("GetAssistantWebSocketKeepAliveTimeoutResponse", "http://www.telsaria.com/schema/thesis/reminder");
            String timeout = AppContext.getProperty(WEB_SOCKET_KEEP_ALIVE_TIMEOUT);
            // Unlike the enabled flag, no default is supplied here; the response carries the
            // property text unchanged, including whatever unit or format it is written in.
            element.setText(timeout);
            return element;
        } catch (Exception e) {
            log.error(String.format("%s: %s", getClass().getSimpleName(), e.getMessage()), e);
            throw e;
        }
    }
}
