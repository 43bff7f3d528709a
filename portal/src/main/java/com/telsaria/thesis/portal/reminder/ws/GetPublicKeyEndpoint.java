/*
 * Returns the public key obtained from ReminderWebService as the text of a GetPublicKeyResponse
 * element. No authentication is performed, so this call works before a client has credentials, and
 * errors are logged with the class name and rethrown.
 */
package com.telsaria.thesis.portal.reminder.ws;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public class GetPublicKeyEndpoint extends AbstractDom4jPayloadEndpoint {

    private Log log = LogFactory.getLog(GetPublicKeyEndpoint.class);
    private ReminderWebService service;

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            Element element = responseDocument.addElement("GetPublicKeyResponse", "http://www.telsaria.com/schema/thesis/reminder");
            element.setText(service.getPublicKey());
            return element;
        } catch (Exception e) {
            log.error(String.format("%s: %s", this.getClass().getSimpleName(), e.getMessage()), e);
            throw e;
        }
    }
}
