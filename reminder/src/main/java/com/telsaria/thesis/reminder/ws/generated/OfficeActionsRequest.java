/*
 * Holds an office action request made of a session id, an action name and a status name and value
 * pair. JAXB writes it as an OfficeActionsRequest root element with its children in that order.
 */
package com.telsaria.thesis.reminder.ws.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, JAXB reads and writes the protected fields directly and ignores the
 * accessors, while propOrder fixes the order of child elements. Renaming a field changes its XML
 * element name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "sessionId",
        "actionName",
        "statusName",
        "statusValue"
        })
@XmlRootElement(name = "OfficeActionsRequest")
public class OfficeActionsRequest {

    // required = true marks each element as mandatory in the schema, but the setters do not check
    // it, so a null value is not caught here.
    @XmlElement(required = true)
    protected String sessionId;
    @XmlElement(required = true)
    protected String actionName;
    @XmlElement(required = true)
    protected String statusName;
    @XmlElement(required = true)
    protected String statusValue;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String value) {
        this.sessionId = value;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String value) {
        this.actionName = value;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String value) {
        this.statusName = value;
    }

    public String getStatusValue() {
        return statusValue;
    }

    public void setStatusValue(String value) {
        this.statusValue = value;
    }

}
