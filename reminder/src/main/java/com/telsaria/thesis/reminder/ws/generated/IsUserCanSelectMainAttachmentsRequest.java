/*
 * JAXB root-element request holding a session id and an entity id, serialized as two child
 * elements in that order.
 */
package com.telsaria.thesis.reminder.ws.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionId",
    "entityId"
})
@XmlRootElement(name = "IsUserCanSelectMainAttachmentsRequest")
public class IsUserCanSelectMainAttachmentsRequest {

    // Both fields start as null; marshalling a null field omits its element even though the schema
    // marks it required.
    @XmlElement(required = true)
    protected String sessionId;
    @XmlElement(required = true)
    protected String entityId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String value) {
        this.sessionId = value;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String value) {
        this.entityId = value;
    }

}
