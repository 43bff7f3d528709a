package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="StartProcessTicketResult" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "startProcessTicketResult"
})
@XmlRootElement(name = "StartProcessTicketResponse")
public class StartProcessTicketResponse {

    // Mapping the capitalized element name onto the lowercase field is what lets JAXB read the
    // server's reply. Dropping this annotation would leave the result null every time.
    @XmlElement(name = "StartProcessTicketResult")
    protected String startProcessTicketResult;

    /**
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getStartProcessTicketResult() {
        // The string sent back by the server when processing starts. It can be null, because the
        // schema marks the element as optional.
        return startProcessTicketResult;
    }

    /**
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setStartProcessTicketResult(String value) {
        this.startProcessTicketResult = value;
    }

}
