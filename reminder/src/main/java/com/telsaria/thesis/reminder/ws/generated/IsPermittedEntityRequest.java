/*
 * JAXB root-element request holding two strings, a session id and a target, written as child
 * elements in that order.
 */
package com.telsaria.thesis.reminder.ws.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty type name makes the XML type anonymous, so this structure is bound only to this root
 * element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionId",
    "target"
})
@XmlRootElement(name = "IsPermittedEntityRequest")
public class IsPermittedEntityRequest {

    // required = true marks both elements as mandatory in the generated schema, but the setters
    // accept null without any check.
    @XmlElement(required = true)
    protected String sessionId;
    @XmlElement(required = true)
    protected String target;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String value) {
        this.sessionId = value;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String value) {
        this.target = value;
    }

}
