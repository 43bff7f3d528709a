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
 *         &lt;element name="StartProcessFileResult" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "startProcessFileResult"
})
@XmlRootElement(name = "StartProcessFileResponse")
public class StartProcessFileResponse {

    // The element name is capitalized while the field is not, and this annotation bridges the two.
    // Without it, JAXB would look for a lowercase element, the server's result would never match,
    // and the field would stay null.
    @XmlElement(name = "StartProcessFileResult")
    protected String startProcessFileResult;

    /**
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getStartProcessFileResult() {
        // Returns null when the server response leaves the element out, which the schema allows.
        // Callers that go on to poll job state with this value have to check for null first.
        return startProcessFileResult;
    }

    /**
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setStartProcessFileResult(String value) {
        this.startProcessFileResult = value;
    }

}
