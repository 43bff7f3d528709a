/*
 * Answers a web-service request by loading a list of entities and writing them out as XML. It
 * authenticates the caller, turns the requested entity name into its effective meta-class and
 * loads entities with the parameters from the request. Each entity becomes an "entity" element
 * with an id, a url and one "field" element for each requested field name. A field name may end in
 * $instance, $list or $typeName, which changes how its value is rendered. Request parsing,
 * loading, typing and value formatting all go through the injected ReminderWebService, and
 * authentication is cleared in finally on every path.
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.chile.core.model.Instance;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.EntityLoadInfo;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.UrlService;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.ws.server.endpoint.AbstractDom4jPayloadEndpoint;

/**
 * WebService for loading and processing List information
 *
 */

public class LoadListEntitiesEndpoint extends AbstractDom4jPayloadEndpoint {
    private Log log = LogFactory.getLog(LoadListEntitiesEndpoint.class);

    /**
     * Helper that does the parsing, loading and formatting. It is set through setService, and
     * every request dereferences it.
     */
    private ReminderWebService service;

    public void setService(ReminderWebService service) {
        this.service = service;
    }

    @Override
    protected Element invokeInternal(Element requestElement, Document responseDocument) throws Exception {
        try {
            // Authenticates before any data access. The Authentication.forget in finally undoes
            // this even when a later step throws.
            Authentication.authenticate(requestElement);

            Metadata metadata = AppBeans.get(Metadata.class);
            Messages messages = AppBeans.get(Messages.class);

            //get entity for loading
            String entityName = requestElement.element("entityName").getText();
            // If the entity has been extended, the name maps to the class that replaces it, so
            // loading and message lookup use that class. A missing entityName element or an
            // unknown name fails here and lands in the catch block.
            MetaClass effectiveEntityClass = metadata.getExtendedEntities().getEffectiveMetaClass(metadata.getClass(entityName));

            //fill a map with parameters from portal
            Map<String,Object> params = service.getListFields(requestElement.element("params"));

            //get list of names of fields
            List<String> fields = service.getListNamesOfFields(requestElement.element("fields"));

            // Loads by the effective class name rather than the raw requested name.
            List<Entity> entities = service.loadListEntities(effectiveEntityClass.getName(), params);

            //fill XML file with values
            Element responseElem = responseDocument.addElement("LoadListEntitiesResponse", ReminderConstants.SCHEMA);
            for(Entity entity: entities){
                Element xmlEntity = responseElem.addElement("entity");
                xmlEntity.addAttribute("id", entity.getId().toString());
                xmlEntity.addAttribute("url", service.makeUrl(entity));

                Element xmlFields = xmlEntity.addElement("fields");
                for(String field: fields) {
                    Element xmlField = xmlFields.addElement("field");
                    // The name element keeps the field name as requested, suffix included, because
                    // it is written before the suffixes are stripped below.
                    xmlField.addElement("name").setText(field);
                    boolean isInstance = false;
                    boolean isList = false;
                    boolean isTypeName = false;

                    // The suffixes are checked in order: $instance, then $list, then $typeName,
                    // and replace removes every occurrence of a suffix. For example,
                    // "x$list$instance" becomes "x$list" and then "x" with both flags set. In that
                    // case isInstance wins below.
                    if (field.endsWith("$instance")) {
                        field = field.replace("$instance", "");
                        isInstance = true;
                    }

                    if (field.endsWith("$list")) {
                        field = field.replace("$list", "");
                        isList = true;
                    }

                    if (field.endsWith("$typeName")){
                        field = field.replace("$typeName", "");
                        isTypeName = true;
                    }

                    // For $typeName, the field value is ignored. The text is a message looked up
                    // by the part of the meta-class name after the first "$", so "df$Doc" gives
                    // the key "Doc". A name without "$" throws ArrayIndexOutOfBoundsException.
                    Object value = isTypeName
                            ? messages.getMessage(effectiveEntityClass.getJavaClass(), effectiveEntityClass.getName().split("\\$")[1])
                            : entity.getValue(field);
                    // A null value writes empty type and value elements and moves on to the next
                    // field.
                    if (value == null){
                        xmlField.addElement("type").setText("");
                        xmlField.addElement("value").setText("");
                        continue;
                    }

                    xmlField.addElement("type").setText(service.getType(value));


                    // Instance rendering casts the value to Instance and writes its instance name.
                    // This branch takes precedence over the list handling.
                    if (isInstance)
                        xmlField.addElement("value").setText(((Instance)value).getInstanceName());
                    else
                        if (isList) {
                            // For currentActors, each user's name is joined with ", ", falling
                            // back to toString when the name is empty. The text is then cut at the
                            // last comma, so users "Ann" and "Bob" give "Ann, Bob, " and then
                            // "Ann, Bob". Any other list drops the first and last characters of
                            // its toString, so "[a, b]" becomes "a, b".
                            if (("currentActors").equals(field)) {
                                StringBuilder sb = new StringBuilder();
                                for (Object u: (Collection)value){
                                    sb.append(StringUtils.isNotEmpty(((User)u).getName()) ? ((User)u).getName() : u.toString()).append(", ");
                                }
                                xmlField.addElement("value").setText(sb.length() > 0 ? sb.substring(0, sb.lastIndexOf(",")) : "");
                            } else xmlField.addElement("value").setText((value == null) ?
                                    "" : value.toString().substring(1, value.toString().length() - 1));
                        }
                        else
                            xmlField.addElement("value").setText(service.getValue(value));
                }
            }
            return responseElem;
        } catch (Exception e) {
            // Messages containing "Invalid UUID string" are logged as "Bad session id" and other
            // messages as they are. Only the message is logged, and the original exception is
            // rethrown unchanged.
            String errorCaption = e.getMessage() != null && e.getMessage().contains("Invalid UUID string") ? "Bad session id" : e.getMessage();
            log.error(String.format("%s: %s", this.getClass().getSimpleName(), errorCaption));
            throw e;
        } finally {
            Authentication.forget();
        }
    }

    private String makeUrl(Card card) {
        EntityLoadInfo loadInfo = EntityLoadInfo.create(card, "edit");

        Configuration configuration = AppBeans.get("cuba_Configuration");
        UrlService urlService = AppBeans.get("docflow_UrlService");

        GlobalConfig config = configuration.getConfig(GlobalConfig.class);

        StringBuilder url = new StringBuilder("http://");
        url.append(config.getWebHostName());
        if (!StringUtils.isBlank(config.getWebPort()))
            url.append(":").append(config.getWebPort());
        url.append("/").append(config.getWebContextName());

        url.append("/open?");
        url.append("screen=").append(card.getMetaClass().getName()).append(".edit");
        url.append("&item=").append(loadInfo.toString());

        return urlService.generateUrlByNumerator(config.getWebAppUrl(), url.toString());
    }
}
