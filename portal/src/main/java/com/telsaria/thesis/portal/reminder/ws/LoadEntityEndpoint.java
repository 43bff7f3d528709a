package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UuidProvider;

import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

/**
 * Loads one entity for an authenticated reminder client and returns its link plus the name, type
 * and value of each requested field. The entity name is resolved to its effective metaclass first,
 * the id is parsed as a UUID, and ReminderWebService supplies the field list, the loaded entity,
 * the URL and the type and value text. Authentication is cleared in finally, and failures are
 * logged and rethrown.
 */
public class LoadEntityEndpoint extends AbstractDom4jPayloadEndpoint {

    private Log log = LogFactory.getLog(LoadEntityEndpoint.class);
    private ReminderWebService service;

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            Authentication.authenticate(requestElement);
            Metadata metadata = AppBeans.get(Metadata.class);
            // Resolving through extended entities makes a request naming a base entity load the
            // entity class that replaces it.
            String entityName = metadata.getExtendedEntities().getEffectiveMetaClass(metadata.getClass(requestElement.element("entityName").getText())).getName();

            String entityIdStr = requestElement.element("entityId").getText();
            UUID entityId = UuidProvider.fromString(entityIdStr);

            List<String> fields = service.getListNamesOfFields(requestElement.element("fields"));

            Entity entity = service.loadEntity(entityName, entityId);

            Element responseElem = responseDocument.addElement("LoadEntityResponse", "http://www.telsaria.com/schema/thesis/reminder");
            Element entityElem = responseElem.addElement("entity");
            // The id attribute echoes the request text as sent, not the parsed UUID.
            entityElem.addAttribute("id", entityIdStr);
            entityElem.addAttribute("url", service.makeUrl(entity));

            Element fieldsElem = entityElem.addElement("fields");
            // Fields are written in the order the service returns them from the request's fields
            // element.
            for (String field : fields) {
                Element fieldElem = fieldsElem.addElement("field");
                fieldElem.addElement("name").setText(field);
                Object value = entity.getValue(field);
                // A null field value gets empty type and value elements so every field keeps the
                // same three children.
                if (value == null) {
                    fieldElem.addElement("type").setText("");
                    fieldElem.addElement("value").setText("");
                } else {
                    fieldElem.addElement("type").setText(service.getType(value));
                    fieldElem.addElement("value").setText(service.getValue(value));
                }
            }
            return responseElem;
        } catch (Exception e) {
            log.error(String.format("%s: %s", this.getClass().getSimpleName(), e.getMessage()), e);
            throw e;
        } finally {
            Authentication.forget();
        }
    }
}
