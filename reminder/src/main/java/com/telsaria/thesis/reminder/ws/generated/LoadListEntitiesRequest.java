/*
 * JAXB root-element request for a list load. It names a session and an entity name and carries two
 * nested wrappers: Fields with SimpleFieldType items and Params with FieldType items. The caller
 * builds both wrappers, passes them to their setters and fills their lists through getField().
 * Marshalling writes the sessionId, entityName, fields and params elements in that order.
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
    "fields",
    "params"
})
@XmlRootElement(name = "LoadListEntitiesRequest")
public class LoadListEntitiesRequest {

    @XmlElement(required = true)
    protected String sessionId;
    @XmlElement(required = true)
    protected String entityName;
    // Both wrapper references start as null and are never created on demand; only the lists inside
    // the wrappers are.
    @XmlElement(required = true)
    protected LoadListEntitiesRequest.Fields fields;
    @XmlElement(required = true)
    protected LoadListEntitiesRequest.Params params;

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

    public LoadListEntitiesRequest.Fields getFields() {
        return fields;
    }

    public void setFields(LoadListEntitiesRequest.Fields value) {
        this.fields = value;
    }

    public LoadListEntitiesRequest.Params getParams() {
        return params;
    }

    public void setParams(LoadListEntitiesRequest.Params value) {
        this.params = value;
    }


    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "field"
    })
    public static class Fields {

        protected List<SimpleFieldType> field;

        // Same lazy pattern as in Params: the first call allocates an empty list and later calls
        // return that same instance, so additions persist.
        public List<SimpleFieldType> getField() {
            if (field == null) {
                field = new ArrayList<SimpleFieldType>();
            }
            return field;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "field"
    })
    public static class Params {

        // Holds FieldType items, unlike the SimpleFieldType items used by Fields.
        protected List<FieldType> field;

        public List<FieldType> getField() {
            if (field == null) {
                field = new ArrayList<FieldType>();
            }
            return field;
        }

    }

}
