/*
 * Describes saving one existing entity, identified by session id, entity name and entity id, plus
 * a Fields holder that contains a list of FieldType values. The parts are marshalled in that
 * order, and callers fill the list through getField on the holder.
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
@XmlRootElement(name = "SaveEntityRequest")
public class SaveEntityRequest {

    @XmlElement(required = true)
    protected String sessionId;
    @XmlElement(required = true)
    protected String entityName;
    @XmlElement(required = true)
    protected String entityId;
    // The holder must be attached with setFields. A request built without it keeps fields as null
    // and marshals no fields element.
    @XmlElement(required = true)
    protected SaveEntityRequest.Fields fields;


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

    public SaveEntityRequest.Fields getFields() {
        return fields;
    }

    public void setFields(SaveEntityRequest.Fields value) {
        this.fields = value;
    }


    // The nested holder is an anonymous type, so it only appears as the fields child of this
    // request.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "field"
    })
    public static class Fields {

        // The list has no setter. During unmarshalling, JAXB assigns it directly through field
        // access.
        protected List<FieldType> field;

        // Creates the list on first use and returns the live list itself, so changes the caller
        // makes go straight into the request. For example, two add calls produce two field
        // elements.
        public List<FieldType> getField() {
            if (field == null) {
                field = new ArrayList<FieldType>();
            }
            return this.field;
        }
    }
}
