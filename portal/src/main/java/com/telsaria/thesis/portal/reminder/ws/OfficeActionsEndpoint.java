/*
 * Records a user action sent by a client. It reads sessionId, actionName, statusName and
 * statusValue from the request and authenticates with the session id parsed as a UUID. It then
 * passes the four strings to ReminderWebService.createStatus. The response text is "true" when a
 * status object came back and "false" when it is null. Errors are logged with their stack trace
 * and rethrown, and authentication is cleared in finally.
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.thesis.core.global.AssistantIntegrationStatus;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

/**
 * WebService for registering user actions as assistant integration statuses
 *
 */
public class OfficeActionsEndpoint extends AbstractDom4jPayloadEndpoint {
    private Log log = LogFactory.getLog(OfficeActionsEndpoint.class);

    private ReminderWebService service;

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            String sessionId = requestElement.element("sessionId").getText();
            // The parsed UUID is used for authentication, while createStatus gets the raw string.
            // A malformed id throws here before any status is created.
            Authentication.authenticate(UuidProvider.fromString(sessionId));

            String actionName = requestElement.element("actionName").getText();

            String statusName = requestElement.element("statusName").getText();
            String statusValue = requestElement.element("statusValue").getText();

            AssistantIntegrationStatus assistantIntegrationStatus = service.createStatus(sessionId, actionName, statusName, statusValue);
            //fill XML file with values
            Element element = responseDocument.addElement("OfficeActionsResponse", ReminderConstants.SCHEMA);
            // Null from createStatus is reported as "false" rather than raised as an error.
            element.setText(assistantIntegrationStatus == null ? "false": "true");
            return element;

        } catch (Exception e) {
            log.error(String.format("%s: %s", this.getClass().getSimpleName(), e.getMessage()), e);
            throw e;
        } finally {
            Authentication.forget();
        }

    }

}
