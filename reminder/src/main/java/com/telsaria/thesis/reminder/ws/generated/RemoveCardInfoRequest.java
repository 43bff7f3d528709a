/*
 * Carries a session id and the id of the card info to remove, marshalled as a
 * RemoveCardInfoRequest root element with sessionId written before cardInfoId.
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
        "cardInfoId"
})
@XmlRootElement(name = "RemoveCardInfoRequest")

public class RemoveCardInfoRequest {

    // Both ids are plain strings bound by field. The required flag is schema metadata and is not
    // enforced by the setters.
    @XmlElement(required = true)
    protected String sessionId;
    @XmlElement(required = true)
    protected String cardInfoId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String value) {
        this.sessionId = value;
    }

    public String getCardInfoId() {
        return cardInfoId;
    }

    public void setCardInfoId(String value) {
        this.cardInfoId = value;
    }

}
