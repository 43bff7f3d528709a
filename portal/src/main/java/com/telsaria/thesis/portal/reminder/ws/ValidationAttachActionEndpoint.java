/*
 * Answers a SOAP request with the status string that ReminderWebService returns for adding an
 * attachment. The caller is authenticated from the request, the check is made either by attachment
 * id or by card id, and the result text becomes the body of the response element. Authentication
 * is cleared in the finally block on both success and failure.
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.core.global.UuidProvider;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public class ValidationAttachActionEndpoint  extends AbstractDom4jPayloadEndpoint {

    private Log log = LogFactory.getLog(ValidationAttachActionEndpoint.class);

    private ReminderWebService service;

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            Authentication.authenticate(requestElement);

            // Both the attachId and cardId elements must be present, because getText is called on
            // each before either is used.
            String attachId = requestElement.element("attachId").getText();
            String cardId = requestElement.element("cardId").getText();

            String addAttachEnableStatus;
            // A non-empty attachId takes precedence; for example, an empty attachId with a card
            // UUID falls through to the card-based check.
            if(!StringUtils.isEmpty(attachId)) {
                addAttachEnableStatus = service.isAddAttachEnable(UuidProvider.fromString(attachId));
            } else {
                addAttachEnableStatus = service.isAddAttachEnableByCard(UuidProvider.fromString(cardId));
            }

            Element responseElem = responseDocument.addElement("ValidationAttachActionResponse", "http://www.telsaria.com/schema/thesis/reminder");
            responseElem.setText(addAttachEnableStatus);
            return responseElem;
        } catch (Exception e) {
            // Logged only at debug level, then rethrown so the framework produces the fault.
            log.debug(this.getClass().getSimpleName() + ": "+ e.getMessage(), e);
            throw e;
        } finally {
            Authentication.forget();
        }
    }
}
