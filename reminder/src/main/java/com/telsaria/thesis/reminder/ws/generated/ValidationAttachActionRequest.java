package com.telsaria.thesis.reminder.ws.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields, not getters, are bound, so the XML is read and written straight through these three
 * fields, and renaming one changes its element name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionId",
    "attachId",
    "cardId"
})
@XmlRootElement(name = "ValidationAttachActionRequest")
public class ValidationAttachActionRequest {

    // Marked required in the schema, but the setters accept null; a null value is simply left out
    // when marshalling.
    @XmlElement(required = true)
    protected String sessionId;
    @XmlElement(required = true)
    protected String attachId;
    @XmlElement(required = true)
    protected String cardId;

    /**
     * Gets the value of the sessionId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Sets the value of the sessionId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSessionId(String value) {
        this.sessionId = value;
    }

    /**
     * Gets the value of the attachId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAttachId() {
        return attachId;
    }

    /**
     * Sets the value of the attachId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAttachId(String value) {
        this.attachId = value;
    }

    /**
     * Gets the value of the cardId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCardId() {
        return cardId;
    }

    /**
     * Sets the value of the cardId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCardId(String value) {
        this.cardId = value;
    }

}
