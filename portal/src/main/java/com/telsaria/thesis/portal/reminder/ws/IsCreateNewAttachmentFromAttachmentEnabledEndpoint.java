/*
 * Tells an authenticated reminder client whether a new attachment may be created from an existing
 * attachment of the given entity. The entityId text is parsed into a UUID and the service's String
 * answer becomes the response text. Authentication is cleared in finally, and any exception,
 * including one from parsing the id, is logged and rethrown.
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.core.global.UuidProvider;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public class IsCreateNewAttachmentFromAttachmentEnabledEndpoint extends AbstractDom4jPayloadEndpoint {

    private Log log = LogFactory.getLog(IsCreateNewAttachmentFromAttachmentEnabledEndpoint.class);
    private ReminderWebService service;

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            Authentication.authenticate(requestElement);
            String entityIdStr = requestElement.element("entityId").getText();
            // Parsed after authentication, so a request with bad credentials fails before its id
            // is looked at.
            UUID entityId = UuidProvider.fromString(entityIdStr);

            Element element = responseDocument.addElement("IsCreateNewAttachmentFromAttachmentEnabledResponse", "http://www.telsaria.com/schema/thesis/reminder");
            element.setText(service.isCreateNewAttachmentFromAttachmentEnabled(entityId));
            return element;
        } catch (Exception e) {
            log.error(String.format("%s: %s", this.getClass().getSimpleName(), e.getMessage()), e);
            throw e;
        } finally {
            Authentication.forget();
        }
    }
}
