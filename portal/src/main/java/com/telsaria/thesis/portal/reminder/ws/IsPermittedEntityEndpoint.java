/*
 * Checks for an authenticated reminder client whether the target named in the request is
 * permitted. The target text is passed as is to ReminderWebService and its String answer is
 * returned as the response text. Authentication is cleared in finally whatever the outcome, and
 * failures are logged and rethrown.
 */
package com.telsaria.thesis.portal.reminder.ws;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public class IsPermittedEntityEndpoint extends AbstractDom4jPayloadEndpoint {

    private Log log = LogFactory.getLog(IsPermittedEntityEndpoint.class);
    private ReminderWebService service;

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            Authentication.authenticate(requestElement);
            String target = requestElement.element("target").getText();
            // The check runs before the response element is created, so a failing check leaves
            // responseDocument empty.
            String permitted = service.isPermittedEntity(target);
            
            Element element = responseDocument.addElement("IsPermittedEntityResponse", "http://www.telsaria.com/schema/thesis/reminder");
            element.setText(permitted);
            return element;
        } catch (Exception e) {
            log.error(String.format("%s: %s", this.getClass().getSimpleName(), e.getMessage()), e);
            throw e;
        } finally {
            Authentication.forget();
        }
    }
}
