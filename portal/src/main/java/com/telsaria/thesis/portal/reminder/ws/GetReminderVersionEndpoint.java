package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.core.sys.AppContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

/**
 * Answers with the value of the application property thesis.reminder.version as the text of a
 * GetReminderVersionResponse element. No authentication runs first, and any exception is logged
 * with the endpoint's class name and then rethrown to the framework.
 */
public class GetReminderVersionEndpoint extends AbstractDom4jPayloadEndpoint {

    private Log log = LogFactory.getLog(GetReminderVersionEndpoint.class);
    private ReminderWebService service;

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            Element element = responseDocument.addElement("GetReminderVersionResponse", "http://www.telsaria.com/schema/thesis/reminder");
            // The value comes from application properties, not from ReminderWebService.
            String version = AppContext.getProperty("thesis.reminder.version");
            element.setText(version);
            return element;
        } catch (Exception e) {
            log.error(String.format("%s: %s", this.getClass().getSimpleName(), e.getMessage()), e);
            throw e;
        }
    }
}
