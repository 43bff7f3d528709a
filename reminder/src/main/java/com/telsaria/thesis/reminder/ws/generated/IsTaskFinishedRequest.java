/*
 * JAXB root-element request with four required string fields (session id, entity name, file id and
 * card id), marshalled as child elements in exactly that order. Each field is a plain value with a
 * getter and setter pair and no validation.
 */
package com.telsaria.thesis.reminder.ws.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder must name every mapped field; if a field is added without being listed here, JAXB
 * rejects the class when it builds its context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionId",
    "entityName",
    "fileId",
    "cardId"
})
@XmlRootElement(name = "IsTaskFinishedRequest")
public class IsTaskFinishedRequest {

    @XmlElement(required = true)
    protected String sessionId;
    @XmlElement(required = true)
    protected String entityName;
    @XmlElement(required = true)
    protected String fileId;
    @XmlElement(required = true)
    protected String cardId;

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

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String value) {
        this.fileId = value;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String value) {
        this.cardId = value;
    }

}
