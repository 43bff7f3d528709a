/*
 * Creates a task from a SOAP request. After authenticating, it reads the task's meta name and
 * turns each "values" child into a typed parameter. Each "files" child is decoded from Base64 into
 * an attachment keyed by its "name" attribute. All three are handed to the reminder service, and
 * the service's string result becomes the text of the response element. Errors are logged with the
 * meta name and rethrown, and the security context is always cleared.
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.portal.app.ReminderWorkerBean;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public class CreateTaskEndpoint extends AbstractDom4jPayloadEndpoint {
    private Log log = LogFactory.getLog(CreateTaskEndpoint.class);
    private ReminderWebService service;

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        String metaName = null;
        try {
            Authentication.authenticate(requestElement);
            metaName = requestElement.element("metaName").getText();
            HashMap<String, Object> params = new HashMap<String, Object>();
            // Only element children of "values" are read, so text or comment nodes between
            // elements are skipped. A repeated name overwrites the
            // earlier value.
            for (Node node : requestElement.element("values").elements()) {
                Element element = (Element) node;
                // ReminderWorkerBean.createValue does the typed conversion from the "type"
                // attribute and the element's full text. A missing "name" or "type" attribute
                // makes attribute() return null, and the request fails.
                params.put(element.attribute("name").getText(),
                        AppBeans.get(ReminderWorkerBean.class).createValue(element.attribute("type").getText(), node.getStringValue())
                );
            }
            HashMap<String, byte[]> attachments = new HashMap<String, byte[]>();
            // The same applies to "files". Duplicate file names keep only the last
            // attachment.
            for (Node node : requestElement.element("files").elements()) {
                Element element = (Element) node;
                attachments.put(element.attribute("name").getText(),
                        Base64.decodeBase64(element.getStringValue().getBytes()));
            }
            // The maps are passed exactly as built, and an empty "values" or "files" element
            // yields an empty map.
            String result = service.createTask(metaName, params, attachments);
            Element element = responseDocument.addElement("CreateTaskResponse", "http://www.telsaria.com/schema/thesis/reminder");
            element.setText(result);
            return element;
        } catch (Exception e) {
            log.error(String.format("%s(metaName=%s): %s", getClass().getSimpleName(), metaName, e.getMessage()), e);
            throw e;
        } finally {
            Authentication.forget();
        }
    }
}
