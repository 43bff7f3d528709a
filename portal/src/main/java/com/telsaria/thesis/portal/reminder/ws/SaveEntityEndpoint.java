/*
 * Saves an entity from a SOAP payload request and answers with the saved entity's id and a URL for
 * it. The caller is authenticated from the request element first, then the entity name is resolved
 * through metadata, the id is parsed, and the "fields" element is converted by ReminderWebService
 * before saveEntity is called. Authentication.forget runs in the finally block, so the thread does
 * not keep the caller's login after the request, whether it succeeds or fails.
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UuidProvider;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

public class SaveEntityEndpoint  extends AbstractDom4jPayloadEndpoint {

	private Log log = LogFactory.getLog(SaveEntityEndpoint.class);

	/**
	 * Set through setService; invokeInternal uses it without a null check, so it must be wired
	 * before any request is handled.
	 */
	private ReminderWebService service;

	public void setService(ReminderWebService service) {
		this.service = service;
	}

	@Override
	protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            Authentication.authenticate(requestElement);

            Metadata metadata = AppBeans.get(Metadata.class);
            // The requested name is replaced by the effective meta class, so a request naming a
            // base entity saves its extending entity if one is registered.
            String entityName = metadata.getExtendedEntities().getEffectiveMetaClass(metadata.getClass(requestElement.element("entityName").getText())).getName();
            String entityIdStr = requestElement.element("entityId").getText();
            UUID entityId = UuidProvider.fromString(entityIdStr);

            Map<String, Object> fields = service.getListFields(requestElement.element("fields"));
            Entity entity = service.saveEntity(entityName, entityId, fields);

            Element responseElem = responseDocument.addElement("SaveEntityResponse", "http://www.telsaria.com/schema/thesis/reminder");
			responseElem.addElement("entityId").setText(entity.getId().toString());
            responseElem.addElement("url").setText(service.makeUrl(entity));
            return responseElem;
        } catch (Exception e) {
            log.error("Error processing web service request", e);
            // The error is logged and rethrown so that the Spring-WS framework still turns it into
            // a fault response.
            throw e;
        } finally {
            Authentication.forget();
        }
    }


}
