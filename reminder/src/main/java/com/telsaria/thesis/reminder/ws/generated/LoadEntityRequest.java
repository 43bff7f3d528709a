/*
 * JAXB root-element request naming a session, an entity name and an entity id, plus a nested
 * Fields wrapper listing SimpleFieldType items. The caller creates a Fields instance, fills it
 * through getField(), then passes it to setFields. The wrapper becomes a fields element whose
 * children are repeated field elements.
 */
package com.telsaria.thesis.reminder.ws.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionId",
    "entityName",
    "entityId",
    "fields"
})
@XmlRootElement(name = "LoadEntityRequest")
public class LoadEntityRequest {

    @XmlElement(required = true)
    protected String sessionId;
    @XmlElement(required = true)
    protected String entityName;
    @XmlElement(required = true)
    protected String entityId;
    // This stays null until setFields is called, because getFields never creates the wrapper
    // itself, unlike the list getter inside it.
    @XmlElement(required = true)
    protected LoadEntityRequest.Fields fields;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String value) {
        this.sessionId = value;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String value) {
        this.entityName = value;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String value) {
        this.entityId = value;
    }

    public LoadEntityRequest.Fields getFields() {
        return fields;
    }

    public void setFields(LoadEntityRequest.Fields value) {
        this.fields = value;
    }


    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "field"
    })
    public static class Fields {

        protected List<SimpleFieldType> field;

        // Creates an empty list on the first call and returns the live list, so callers add items
        // to it directly and it never returns null. Example: calling getField().add(a) twice
        // leaves getField().size() at 2.
        public List<SimpleFieldType> getField() {
            if (field == null) {
                field = new ArrayList<SimpleFieldType>();
            }
            return field;
        }

    }

}
