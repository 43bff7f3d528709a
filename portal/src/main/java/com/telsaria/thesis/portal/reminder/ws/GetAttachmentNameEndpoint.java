/*
 * Looks up an attachment's name for an authenticated session. The "attachmentId" text is parsed as
 * a UUID and passed to the reminder service, and the result is returned in an "attachmentName"
 * child. Failures are logged and rethrown, and the security context is cleared in finally.
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.core.global.UuidProvider;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public class GetAttachmentNameEndpoint extends AbstractDom4jPayloadEndpoint {
    private Log log = LogFactory.getLog(GetReminderVersionEndpoint.class);
    private ReminderWebService service;

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            // Authentication comes first so that the service lookup runs with the caller's rights.
            Authentication.authenticate(requestElement);
            String attachmentIdStr = requestElement.element("attachmentId").getText();
            // A malformed id fails here, before the service is called, and reaches the catch
            // below.
            UUID attachmentId = UuidProvider.fromString(attachmentIdStr);
            Element element = responseDocument.addElement("GetAttachmentNameResponse", "http://www.telsaria.com/schema/thesis/reminder");
            element.addElement("attachmentName").setText(service.getAttachmentName(attachmentId));
            return element;
        } catch (Exception e) {
            log.error(String.format("%s: %s", getClass().getSimpleName(), e.getMessage()), e);
            throw e;
        } finally {
            Authentication.forget();
        }
    }
}
