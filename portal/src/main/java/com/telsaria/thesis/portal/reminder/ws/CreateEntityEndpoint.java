/*
 * Handles a create-entity SOAP request. After authenticating through the request's session, it
 * resolves the requested entity name to its effective meta-class name and reads field values from
 * the "fields" element through the reminder service. It then creates the entity and answers with
 * the new id and a URL built by the service. Any exception is logged with the resolved entity name
 * and rethrown, and the security context is cleared in every case.
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public class CreateEntityEndpoint extends AbstractDom4jPayloadEndpoint {
    private Log log = LogFactory.getLog(CreateEntityEndpoint.class);
    /**
     * Set through the setter before the endpoint handles requests.
     */
    private ReminderWebService service;

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        // Declared outside the try so the log line can show it; it is still null when the failure
        // comes before the name is resolved.
        String entityName = null;
        try {
            Authentication.authenticate(requestElement);
            Metadata metadata = AppBeans.get(Metadata.class);
            // Because of getEffectiveMetaClass, a request that names a base entity creates the
            // registered extending entity instead.
            entityName = metadata.getExtendedEntities().getEffectiveMetaClass(metadata.getClass(requestElement.element("entityName").getText())).getName();
            Map<String, Object> fields = service.getListFields(requestElement.element("fields"));
            Entity entity = service.createEntity(entityName, fields);
            Element responseElem = responseDocument.addElement("CreateEntityResponse", "http://www.telsaria.com/schema/thesis/reminder");
            responseElem.addElement("elementId").setText(entity.getId().toString());
            responseElem.addElement("url").setText(service.makeUrl(entity));
            return responseElem;
        } catch (Exception e) {
            log.error(String.format("%s(entityName=%s): %s", getClass().getSimpleName(), entityName, e.getMessage()), e);
            throw e;
        } finally {
            Authentication.forget();
        }
    }
}
