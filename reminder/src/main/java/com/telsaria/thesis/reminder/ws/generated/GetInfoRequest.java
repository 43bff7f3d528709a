package com.telsaria.thesis.reminder.ws.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="sessionId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="firstCardInfoNumber" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="maxCardCount" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "sessionId",
        "firstCardInfoNumber",
        "maxCardCount"
})
@XmlRootElement(name = "GetInfoRequest")
public class GetInfoRequest {

    // Only sessionId is required; the other two may be left out and then stay null.
    @XmlElement(required = true)
    protected String sessionId;
    // Optional paging values sent as strings, so nothing checks here that they are numbers.
    protected String firstCardInfoNumber;
    protected String maxCardCount;

    /**
     * Gets the value of the sessionId property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Sets the value of the sessionId property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSessionId(String value) {
        this.sessionId = value;
    }

    /**
     * Gets the value of the firstCardInfoNumber property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getFirstCardInfoNumber() {
        return firstCardInfoNumber;
    }

    /**
     * Sets the value of the firstCardInfoNumber property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFirstCardInfoNumber(String value) {
        this.firstCardInfoNumber = value;
    }

    /**
     * Gets the value of the maxCardCount property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getMaxCardCount() {
        return maxCardCount;
    }

    /**
     * Sets the value of the maxCardCount property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMaxCardCount(String value) {
        this.maxCardCount = value;
    }

}
