package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.core.global.UuidProvider;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

/**
 * Tells an authenticated reminder client whether the current user can select main attachments for
 * the given entity. The entityId text is parsed into a UUID and the service's String answer is
 * returned as the response text. Unlike the sibling endpoints, exceptions are logged at debug
 * level before being rethrown; authentication is cleared in finally.
 */
public class IsUserCanSelectMainAttachmentsEndpoint extends AbstractDom4jPayloadEndpoint {

    private Log log = LogFactory.getLog(IsUserCanSelectMainAttachmentsEndpoint.class);
    private ReminderWebService service;

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            Authentication.authenticate(requestElement);
            String entityIdStr = requestElement.element("entityId").getText();
            UUID entityId = UuidProvider.fromString(entityIdStr);

            Element element = responseDocument.addElement("IsUserCanSelectMainAttachmentsResponse", "http://www.telsaria.com/schema/thesis/reminder");
            element.setText(service.isCurrentUserCanSelectMainAttachments(entityId));
            return element;
        } catch (Exception e) {
            // Debug level keeps these failures out of normal error logs; the exception still
            // reaches the framework.
            log.debug(String.format("%s: %s", this.getClass().getSimpleName(), e.getMessage()), e);
            throw e;
        } finally {
            Authentication.forget();
        }
    }
}
