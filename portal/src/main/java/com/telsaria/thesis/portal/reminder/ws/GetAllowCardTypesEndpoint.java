/*
 * Lists the card types the session's user can work with. After authenticating, it takes a list of
 * maps from the reminder service and writes each map as a "cardType" element. "allowCreate" and
 * "allowUpdate" become attributes, and "name" and "description" become child elements. An empty
 * list yields an empty response element. Errors are logged and rethrown, and the context is
 * cleared afterward.
 */
package com.telsaria.thesis.portal.reminder.ws;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public class GetAllowCardTypesEndpoint extends AbstractDom4jPayloadEndpoint {
    private Log log = LogFactory.getLog(GetAllowCardTypesEndpoint.class);
    private ReminderWebService service;

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            Authentication.authenticate(requestElement);
            List<Map<String, String>> allowCardTypes = service.getAllowCardTypes();
            Element responseElem = responseDocument.addElement("GetAllowCardTypesResponse", "http://www.telsaria.com/schema/thesis/reminder");
            for (Map<String, String> cardType : allowCardTypes) {
                Element cardTypeElem = responseElem.addElement("cardType");
                // Values are read by fixed keys, so each map from the service is expected to use
                // these four names; the text is copied without conversion.
                cardTypeElem.addAttribute("allowCreate", cardType.get("allowCreate"));
                cardTypeElem.addAttribute("allowUpdate", cardType.get("allowUpdate"));
                cardTypeElem.addElement("name").setText(cardType.get("name"));
                cardTypeElem.addElement("description").setText(cardType.get("description"));
            }
            return responseElem;
        } catch (Exception e) {
            log.error(getClass().getSimpleName() + ": " + e.getMessage(), e);
            throw e;
        } finally {
            Authentication.forget();
        }
    }
}
