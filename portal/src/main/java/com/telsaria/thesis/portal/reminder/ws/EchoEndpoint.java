package com.telsaria.thesis.portal.reminder.ws;

import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

/**
 * Answers Echo with the request's text, with no authentication: the desktop assistant's availability check, which it
 * repeats after a failed call until two echoes in a row succeed.
 */
public class EchoEndpoint extends AbstractDom4jPayloadEndpoint {

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        Element element = responseDocument.addElement("EchoResponse", "http://www.telsaria.com/schema/thesis/reminder");
        element.setText(requestElement.getText());
        return element;
    }
}
